/*
 * Shows a two-answer image poll. onCreateView restores the payload, event and atcode, builds image
 * options that crop each picture to a centred square with rounded corners, and picks one of four
 * layouts. findAndInitViews then wires the two option views: each gets its answer image, a click
 * handler that votes and may send an SMS, and, depending on mEvent, percentage labels and result
 * markers. displayImageOptions must be built before findAndInitViews runs, because
 * setImageForAnswer passes it to every image load.
 */
package com.ralvirix.baseclient.v4.polls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ShowPoll2TwoImagesFragment extends ShowPoll2Fragment {
    DisplayImageOptions displayImageOptions;
    //
    // Constructor
    //
    public ShowPoll2TwoImagesFragment() {
    }
    /**
     * The JSON payload, event and atcode go into the arguments bundle, so they survive when the
     * system recreates the fragment through the empty constructor.
     */
    public ShowPoll2TwoImagesFragment(String p_args, String p_event, String p_atcode) {
        Bundle bundle = new Bundle();
        bundle.putString("args", p_args);
        bundle.putString("event", p_event);
        bundle.putString("atcode", p_atcode);
        setArguments(bundle);
        // These are also set on the fields, so onCreateView only reads them from the bundle when
        // they are null (or, for mEvent, empty).
        mEvent = p_event;
        mAtcode = p_atcode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // The payload is always re-read from the arguments. mEvent and mAtcode keep any value
            // set by the three-argument constructor and fall back to the bundle only after
            // recreation through the empty constructor.
            mArgsString = getArguments().getString("args");
            if (mEvent == null || mEvent.equals("")) {
                mEvent = getArguments().getString("event");
            }
            if (mAtcode == null) {
                mAtcode = getArguments().getString("atcode");
            }
            // This runs before the layout choice below, which reads mSocketCommandShPoll2 and
            // mSMSPoll.
            onInitGSON();

            // The square crop is followed by a rounded displayer with a 1000 pixel corner radius.
            // Images are decoded downsampled by powers of two and cached on disk but not in
            // memory.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new BitmapProcessor() {
                        // Crops the bitmap to a centered square
                        @Override
                        public Bitmap process(Bitmap bmp) {
                            // Keeps the shorter side and centres along the longer one. A 400x600
                            // bitmap gives nw=nh=400, nx=0, ny=(600-400)/2=100. An odd difference,
                            // as in 601x400, rounds down to nx=100.
                            int w = bmp.getWidth();
                            int h = bmp.getHeight();

                            // Bitmaps that are already square are returned as they are and not
                            // recycled.
                            if (w == h) {
                                return bmp;
                            }

                            int nw;
                            int nh;
                            int nx;
                            int ny;
                            if (w < h) {
                                nw = w;
                                nh = w;
                                nx = 0;
                                ny = (h - w) / 2;
                            } else {
                                nw = h;
                                nh = h;
                                nx = (w - h) / 2;
                                ny = 0;
                            }
                            Bitmap bmpCropped = Bitmap.createBitmap(bmp, nx, ny, nw, nh);
                            // The source is recycled once the cropped copy exists, so only
                            // bmpCropped may be used after this point.
                            bmp.recycle();
                            return bmpCropped;
                        }
                    })
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();

            // There are four layouts: twoImageField versus any other type, each in an SMS and a
            // non-SMS variant. Every one must provide the ids looked up in findAndInitViews.
            if (mSocketCommandShPoll2.type.equals("twoImageField")) {
                if (mSMSPoll) {
                    myView = inflater.inflate(R.layout.fragment_show_poll2_two_images_field_sms, container, false);
                } else {
                    myView = inflater.inflate(R.layout.fragment_show_poll2_two_images_field, container, false);
                }
            } else {
                if (mSMSPoll) {
                    myView = inflater.inflate(R.layout.fragment_show_poll2_two_images_sms, container, false);
                } else {
                    myView = inflater.inflate(R.layout.fragment_show_poll2_two_images, container, false);

                }
            }
            findAndInitViews(myView, mArgsString);

        } catch (Exception e) {
            // Any exception during setup, including one thrown inside findAndInitViews, swaps in
            // the error layout instead of the poll.
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
        }
        return myView;
    }


    @Override
    protected void findAndInitViews(View p_myView, String jsonString) {
        // Base setup runs first, then both options get click handlers before images and results
        // are filled in. The option0 and option1 ids must be ImageViews, because setImageForAnswer
        // casts them.
        super.findAndInitViews(p_myView, jsonString);
        View[] options = new View[2];
        options[0] = p_myView.findViewById(R.id.option0);
        ImageView imageOptionResult0 = (ImageView) p_myView.findViewById(R.id.option0Result);
        setOnClickAnswer(options[0],imageOptionResult0, 0);
        options[1] = p_myView.findViewById(R.id.option1);
        ImageView imageOptionResult1 = (ImageView) p_myView.findViewById(R.id.option1Result);
        setOnClickAnswer(options[1],imageOptionResult1, 1);

        // Only the first two answers are used. When answers is null, the percentage and result
        // views stay as the layout defines them.
        JSONClasses.PollAnswer[] answers = mSocketCommandShPoll2.answers;
        if (answers != null) {
            JSONClasses.PollAnswer answer0 = answers[0];
            setImageForAnswer(options[0], answer0);
            JSONClasses.PollAnswer answer1 = answers[1];
            setImageForAnswer(options[1], answer1);

            TextView txtPercentage1 = (TextView) p_myView.findViewById(R.id.txtPercentage1);
            TextView txtPercentage0 = (TextView) p_myView.findViewById(R.id.txtPercentage0);
            //Once answered, percentages are only shown if partial results are enabled
            if (mEvent.equals("poll_answered_response2")) {
                // getActivity() is null when the fragment is detached. In that case the
                // percentages are skipped, but the selection markers below are still shown.
                Activity act = getActivity();
                if (act != null) {
                    boolean partial_results = act.getResources().getBoolean(R.bool.poll2_show_partial_results);
                    if (partial_results) {
                        if (answer0.percentage != null) {
                            txtPercentage0.setVisibility(View.VISIBLE);
                            txtPercentage0.setText(answer0.percentage + "%");
                        }

                        if (answer1.percentage != null) {
                            txtPercentage1.setVisibility(View.VISIBLE);
                            txtPercentage1.setText(answer1.percentage + "%");
                        }
                    }
                }
                // Selected answers only have their marker made visible, keeping the layout's
                // default icon.
                if (answer0.selected) {
                    imageOptionResult0.setVisibility(View.VISIBLE);
                }
                if (answer1.selected) {
                    imageOptionResult1.setVisibility(View.VISIBLE);
                }

            } else if (mEvent.equals("poll_final_response2")) {
                // For final results, percentages are shown whenever present, without checking the
                // partial-results flag.
                if (answer0.percentage != null) {
                    txtPercentage0.setVisibility(View.VISIBLE);
                    txtPercentage0.setText(answer0.percentage + "%");
                }

                if (answer1.percentage != null) {
                    txtPercentage1.setVisibility(View.VISIBLE);
                    txtPercentage1.setText(answer1.percentage + "%");
                }
                // Only one answer is treated as the user's choice, and answer0 wins if both are
                // selected. Its icon and percentage colour follow mResult: "won", "loser", or
                // anything else for a plain selection. The other answer is marked only if it is
                // flagged correct, and nothing is marked correct when neither answer is selected.
                if (answer0.selected) {
                    imageOptionResult0.setVisibility(View.VISIBLE);
                    if (mResult.equals("won")) {
                        imageOptionResult0.setImageResource(R.drawable.ico_usuario_acierto);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    } else if (mResult.equals("loser")) {
                        imageOptionResult0.setImageResource(R.drawable.ico_usuario_falla);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
                    } else {
                        imageOptionResult0.setImageResource(R.drawable.ico_usuario_seleccion);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));
                    }
                    if (answer1.correct) {
                        imageOptionResult1.setVisibility(View.VISIBLE);
                        imageOptionResult1.setImageResource(R.drawable.ico_opcion_correcta);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    }
                } else if (answer1.selected) {
                    imageOptionResult1.setVisibility(View.VISIBLE);
                    if (mResult.equals("won")) {
                        imageOptionResult1.setImageResource(R.drawable.ico_usuario_acierto);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    } else if (mResult.equals("loser")) {
                        imageOptionResult1.setImageResource(R.drawable.ico_usuario_falla);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
                    } else {
                        imageOptionResult1.setImageResource(R.drawable.ico_usuario_seleccion);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));
                    }
                    if (answer0.correct) {
                        imageOptionResult0.setVisibility(View.VISIBLE);
                        imageOptionResult0.setImageResource(R.drawable.ico_opcion_correcta);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    }
                }
            }
        }
    }

    /**
     * Loads the medium variant: basePath img/, filename cat and ext png give img/cat.medium.png. A
     * missing image or an empty basePath leaves the view untouched. The option view is cast to
     * ImageView.
     */
    private void setImageForAnswer(View option, JSONClasses.PollAnswer answer) {
        if (answer.image != null) {

            JSONClasses.Base imageOption = answer.image;
            String basePath = imageOption.basePath;
            String imagePath = (basePath.equals(""))? null : imageOption.basePath + imageOption.filename + ".medium" + "." + imageOption.ext;
            if (imagePath != null) {
                ImageView image = (ImageView) option;
                // Relies on displayImageOptions, so onCreateView must have built it first.
                ImageHelper.getImage(getActivity(), imagePath, image, displayImageOptions);
            }
        }

    }

    /**
     * A null option view gets no handler. A click votes only when AtcodeManager returns -2 for
     * mQuestionId, mIsAvailableToVote is true and getCurrentOpenTime() is positive; then that
     * option's marker is shown.
     */
    protected void setOnClickAnswer(View optionItem, final ImageView imageOptionResult, final int index) {
        if (optionItem != null) {
            optionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ShowPoll2TwoImages", "click answer " + index);

                    if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2 && mIsAvailableToVote && getCurrentOpenTime() > 0) {
                        vote(index);
                        imageOptionResult.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("ShowPoll2TwoImages", "poll already answered");
                    }
                    // The SMS step does not depend on the vote check above, so it can run even
                    // when the poll is already answered, but never on the final-results event. It
                    // needs both smsTo and smsMessage in the tapped answer's metadata.
                    if (!mEvent.equals("poll_final_response2")) {
                        // Envío el SMS si aplica
                        JsonObject metadata = mSocketCommandShPoll2.answers[index].metadata;
                        if (metadata != null && metadata.has("smsTo") && metadata.has("smsMessage")) {
                            voteSMS(mSocketCommandShPoll2.answers[index]);
                        }
                    }
                }
            });
        }
    }
}
