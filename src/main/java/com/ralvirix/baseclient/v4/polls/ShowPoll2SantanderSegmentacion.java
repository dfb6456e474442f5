/*
 * Shows a two-option poll whose options display square, rounded images, records a vote when an
 * option is tapped, and links to a terms page. onCreateView takes the arguments string, event and
 * code from its fields or from the arguments bundle. It builds the image options, inflates the
 * layout and calls findAndInitViews. That method wires option0 and option1 to vote indices 0 and
 * 1, loads each answer's image, and for answered or final events shows percentages and result
 * icons. The layout has exactly two option slots, and answers are read only at indices 0 and 1.
 */
package com.ralvirix.baseclient.v4.polls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ShowPoll2SantanderSegmentacion extends ShowPoll2Fragment {

    /**
     * Built in onCreateView before findAndInitViews, which passes it to ImageHelper for both
     * option images.
     */
    DisplayImageOptions displayImageOptions;

    public ShowPoll2SantanderSegmentacion() {
    }

    /**
     * Unlike the list fragment, event and code also go into the arguments bundle, so a fragment
     * recreated through the empty constructor finds them there.
     */
    public ShowPoll2SantanderSegmentacion(String params, String event, String atcode) {
        Bundle args = new Bundle();
        args.putString("args", params);
        args.putString("event", event);
        args.putString("atcode", atcode);
        setArguments(args);
        mEvent = event;
        mAtcode = atcode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {

            mArgsString = this.getArguments().getString("args");
            // Values set by the constructor win; the bundle fills a field only when it is empty or
            // null.
            if (mEvent == null || mEvent.equals("")) {
                mEvent = this.getArguments().getString("event");
            }
            if (mAtcode == null) {
                mAtcode = this.getArguments().getString("atcode");
            }
            onInitGSON();

            // The square crop runs before display so the rounded displayer works on a square
            // bitmap. Images are cached on disk but not in memory.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new BitmapProcessor() {
                        // Crops the bitmap to a centered square
                        @Override
                        public Bitmap process(Bitmap bmp) {
                            // For a 400x600 bitmap, offsetY is (600-400)/2 = 100 and the crop
                            // keeps 400x400 starting at y 100; a 600x400 bitmap gets offsetX 100
                            // instead. The source is recycled after copying, so only the new
                            // bitmap is returned, and an already square bitmap comes back
                            // untouched.
                            int width = bmp.getWidth();
                            int height = bmp.getHeight();
                            if (width != height) {
                                int offsetX = 0;
                                int offsetY = 0;

                                if (width < height) {
                                    offsetY = (height - width) / 2;
                                    height = width;
                                } else {
                                    offsetX = (width - height) / 2;
                                    width = height;
                                }

                                Bitmap result = Bitmap.createBitmap(bmp, offsetX, offsetY, width, height);
                                bmp.recycle();
                                return result;
                            }
                            return bmp;
                        }
                    })
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();

            String type = this.mSocketCommandShPoll2.type;

            myView = inflater.inflate(R.layout.fragment_show_poll2_santander_seg, container, false);

            findAndInitViews(myView, mArgsString);

        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container,
                    false);

            Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
        }

        return myView;
    }

    @Override
    protected void findAndInitViews(View mView, String jsonOptions) {
        super.findAndInitViews(mView, jsonOptions);

        View option0 = mView.findViewById(R.id.option0);
        ImageView option0Result = (ImageView) mView.findViewById(R.id.option0Result);
        // The index given here is the value sent to vote, so option0 must show answers[0] and
        // option1 answers[1].
        setOnClickAnswer(option0, option0Result, 0);

        View option1 = mView.findViewById(R.id.option1);
        ImageView option1Result = (ImageView) mView.findViewById(R.id.option1Result);
        setOnClickAnswer(option1, option1Result, 1);

        TextView TOS = (TextView) mView.findViewById(R.id.terminos_y_condiciones);
        // The link text is underlined through HTML, and a tap opens the terms page through an
        // ACTION_VIEW intent.
        TOS.setText(Html.fromHtml("VER BASES Y CONDICIONES <u>AQUI</u>"));
        TOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://tvchannel.example/articulo/bases-y-condiciones";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        JSONClasses.PollAnswer[] answers = this.mSocketCommandShPoll2.answers;

        // Both indices are read without a length check, so the payload must carry at least two
        // answers.
        if (answers != null) {
            JSONClasses.PollAnswer answer0 = answers[0];
            setImageForAnswer(option0, answer0);
            JSONClasses.PollAnswer answer1 = answers[1];
            setImageForAnswer(option1, answer1);
            TextView txtPercentage1 = (TextView) mView.findViewById(R.id.txtPercentage1);
            TextView txtPercentage0 = (TextView) mView.findViewById(R.id.txtPercentage0);
            // Answered event: percentages appear only when the fragment is attached and the
            // partial-results flag is set. A selected option only has its result image made
            // visible, keeping the icon the layout gave it.
            if (mEvent.equals("poll_answered_response2")) {
                Activity act = this.getActivity();
                if (act != null && act.getResources().getBoolean(R.bool.poll2_show_partial_results)) {
                    if (answer0.percentage != null) {
                        txtPercentage0.setVisibility(View.VISIBLE);
                        txtPercentage0.setText(answer0.percentage + "%");
                    }
                    if (answer1.percentage != null) {
                        txtPercentage1.setVisibility(View.VISIBLE);
                        txtPercentage1.setText(answer1.percentage + "%");
                    }
                }
                if (answer0.selected) {
                    option0Result.setVisibility(View.VISIBLE);
                }
                if (answer1.selected) {
                    option1Result.setVisibility(View.VISIBLE);
                }
            } else if (this.mEvent.equals("poll_final_response2")) {
                if (answer0.percentage != null) {
                    txtPercentage0.setVisibility(View.VISIBLE);
                    txtPercentage0.setText(answer0.percentage + "%");
                }
                if (answer1.percentage != null) {
                    txtPercentage1.setVisibility(View.VISIBLE);
                    txtPercentage1.setText(answer1.percentage + "%");
                }
                if (answer0.selected) {
                    option0Result.setVisibility(View.VISIBLE);
                    // won and loser get their own icon and color; any other result value gets the
                    // neutral selection icon.
                    if (this.mResult.equals("won")) {
                        option0Result.setImageResource(R.drawable.ico_usuario_acierto);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    } else if (this.mResult.equals("loser")) {
                        option0Result.setImageResource(R.drawable.ico_usuario_falla);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
                    } else {
                        option0Result.setImageResource(R.drawable.ico_usuario_seleccion);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));
                    }
                    if (answer1.correct) {
                        option1Result.setVisibility(View.VISIBLE);
                        option1Result.setImageResource(R.drawable.ico_opcion_correcta);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    }

                } else if (answer1.selected) {
                    option1Result.setVisibility(View.VISIBLE);
                    if (this.mResult.equals("won")) {
                        option1Result.setImageResource(R.drawable.ico_usuario_acierto);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));

                    } else if (this.mResult.equals("loser")) {
                        option1Result.setImageResource(R.drawable.ico_usuario_falla);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_fail));
                    } else {
                        option1Result.setImageResource(R.drawable.ico_usuario_seleccion);
                        txtPercentage1.setTextColor(getResources().getColor(R.color.poll2_text_option_selected));

                    }
                    if (answer0.correct) {
                        option0Result.setVisibility(View.VISIBLE);
                        option0Result.setImageResource(R.drawable.ico_opcion_correcta);
                        txtPercentage0.setTextColor(getResources().getColor(R.color.poll2_text_option_correct));
                    }
                }
            }
        }
    }

    /**
     * Loads the answer image into the option view, which is cast to ImageView. The URL is basePath
     * + filename + ".medium." + ext, so "dir/", "cat" and "png" give "dir/cat.medium.png". Nothing
     * loads when the answer has no image or basePath is empty.
     */
    private void setImageForAnswer(View option, JSONClasses.PollAnswer answer) {
        if (answer.image != null) {
            JSONClasses.Base img = answer.image;
            final String basePath = img.basePath;
            if (!basePath.equals("")) {
                final String url = basePath + img.filename + ".medium." + img.ext;
                ImageHelper.getImage(getActivity(), url, (ImageView) option, displayImageOptions);
            }
        }
    }

    /**
     * A click votes only while the answered lookup returns -2, voting is available and open time
     * is positive. Unlike the list fragment, a finished sync time does not allow a vote. On a vote
     * the option's result image becomes visible at once; any other click only logs. A null option
     * view gets no listener.
     */
    protected void setOnClickAnswer(View option, final ImageView imageOptionResult, final int index) {
        if (option != null) {
            option.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("ShowPoll2TwoImagesFragment", "click answer " + index);
                    if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2
                            && mIsAvailableToVote && getCurrentOpenTime() > 0)
                    {
                        vote(index);
                        imageOptionResult.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("ShowPoll2TwoImagesFragment", "poll already answered");
                    }
                }
            });
        }
    }
}
