/*
 * Fills a grid of image poll answers whose marks depend on the poll event and result passed in.
 * Each cell shows a center-cropped, rounded answer image and the answer text, plus a percentage
 * and result icon that depend on the event. sh_poll2 marks the answer stored as already given, and
 * poll_answered_response2 marks the selected answer and may show partial percentages.
 * poll_final_response2 shows percentages, marks the selected answer as won, lost or plain by
 * mResult, and marks unselected correct answers. Cells are recycled, with their initial look kept
 * in the view tag and restored on every bind.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class Poll2ImageGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Answers in display order; position indexes this array directly.
     */
    JSONClasses.PollAnswer[] mAnswers;
    String mEvent;
    /**
     * Outcome of the poll for this user, read only on poll_final_response2, where won and loser
     * pick the icon and color.
     */
    String mResult;
    /**
     * Question id used to look up which position was already answered.
     */
    String mQuestionID;
    DisplayImageOptions displayImageOptions;

    private static final String TAG = "Poll2ImageGridAdapter";

    public Poll2ImageGridAdapter(Context context, JSONClasses.PollAnswer[] answers, String event, String result, String questionID) {
        this.mContext = context;
        this.mAnswers = answers;
        this.mEvent = event;
        this.mResult = result;
        this.mQuestionID = questionID;
        // Built once per adapter and shared by all image loads: crop to a centered square, draw
        // with a corner radius of 1000, decode downsampled by powers of two, and cache on disk but
        // not in memory.
        this.displayImageOptions = new DisplayImageOptions.Builder().
                preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        // Recorto la imagen a un cuadrado centrado
                        int width  = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        if (width == height) {
                            return bitmap;
                        }

                        // Example: a 400x300 image gives x = 50 and width = 300, so the 300x300
                        // square starting at x 50 is kept; a 300x400 image gives y = 50 and height
                        // = 300.
                        int x = 0, y = 0;
                        if (width < height) {
                            y = (height - width)/2;
                            height = width;
                        } else {
                            x = (width - height)/2;
                            width = height;
                        }

                        Bitmap newImage = Bitmap.createBitmap(bitmap, x, y, width, height);
                        // Recycling the original is possible because the equal-sides case returned
                        // earlier, so the cropped bitmap differs from the full-size source.
                        bitmap.recycle();
                        return newImage;
                    }
                }).
                displayer(new RoundedBitmapDisplayer(1000)).
                imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
                cacheInMemory(false).cacheOnDisk(true).
                build();
    }

    @Override
    public int getCount() {
        return mAnswers.length;
    }

    @Override
    public Object getItem(int position) {
        return mAnswers[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views are reset to the visibility and color the layout had when inflated, so
        // percentages or icons set for another row do not remain.
        LinearLayout view = (LinearLayout) convertView;

        if (convertView == null) {
            view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.poll2_image_list_item, parent, false);
            TextView initialPercentage = (TextView) view.findViewById(R.id.txtPercentage);
            // The tag holds the percentage visibility, the percentage colors and the result icon
            // visibility as inflated, captured once per new view and read on every bind.
            view.setTag(new Object[]{initialPercentage.getVisibility(), initialPercentage.getTextColors(),
                    view.findViewById(R.id.optionResult).getVisibility()});
        }
        Object[] initialState = (Object[]) view.getTag();

        // Positions beyond the array leave the view unbound.
        if (mAnswers.length > position) {
            try {
                JSONClasses.PollAnswer answer = mAnswers[position];
                ImageView imgPoll = (ImageView)view.findViewById(R.id.optionImage);
                setImageForAnswer(imgPoll, answer);

                TextView txtAnswer = (TextView) view.findViewById(R.id.txtOption);
                txtAnswer.setText(answer.text);

                TextView txtPercentage = (TextView) view.findViewById(R.id.txtPercentage);
                txtPercentage.setVisibility((Integer) initialState[0]);
                txtPercentage.setTextColor((ColorStateList) initialState[1]);
                if (answer.percentage != null && mEvent.equals("poll_final_response2")) {
                    txtPercentage.setVisibility(View.VISIBLE);
                    txtPercentage.setText(answer.percentage + "%");
                }

                // Uso si ya he respondido e imagen la respuesta
                int alreadyAnswer = AtcodeManager.checkIfPollAlreadyAnswered(mQuestionID);

                ImageView imgOptionResult = (ImageView) view.findViewById(R.id.optionResult);
                imgOptionResult.setVisibility((Integer) initialState[2]);

                // siempre chequeo si ya respondí
                if (mEvent.equals("sh_poll2")) {
                    if (alreadyAnswer == position) {
                        imgOptionResult.setVisibility(View.VISIBLE);
                        imgOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                    }
                }
                else {
                    if (mEvent.equals("poll_answered_response2")) {
                        // Si está seteado el % debo dejar que se vea, sino xq lo vea debe terminar la encuesta
                        if (answer.percentage != null && mContext.getResources().getBoolean(R.bool.poll2_show_partial_results)) {
                            txtPercentage.setVisibility(View.VISIBLE);
                            txtPercentage.setText(answer.percentage + "%");
                        }

                        if (answer.selected) {
                            imgOptionResult.setVisibility(View.VISIBLE);
                            imgOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                        }
                    } else {
                        if (mEvent.equals("poll_final_response2")) {
                            if (answer.percentage != null) {
                                txtPercentage.setVisibility(View.VISIBLE);
                                txtPercentage.setText(answer.percentage + "%");
                            }

                            if (answer.selected) {
                                imgOptionResult.setVisibility(View.VISIBLE);
                                // won and loser set their own icon and percentage color; any other
                                // result shows the plain selection icon and selected color.
                                if (mResult.equals("won")) {
                                    imgOptionResult.setImageResource(R.drawable.ico_usuario_acierto);
                                    txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
                                } else {
                                    if (mResult.equals("loser")) {
                                        imgOptionResult.setImageResource(R.drawable.ico_usuario_falla);
                                        txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_fail));
                                    } else {
                                        imgOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                                        txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_selected));
                                    }
                                }
                            } else {
                                // Unselected answers get the correct-answer mark only when flagged
                                // correct, since the selected answer takes the branch above.
                                if(answer.correct) {
                                    imgOptionResult.setVisibility(View.VISIBLE);
                                    imgOptionResult.setImageResource(R.drawable.ico_opcion_correcta);
                                    txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure while binding is logged, and the partly bound view is returned.
                Log.e("Poll2ImageGridAdapter", "getView",  ex);
            }
        }

        return view;
    }

    /**
     * Only formats[0] is used: basePath img/, filename a, first format thumb and ext jpg give
     * img/a.thumb.jpg. Answers without an image skip loading.
     */
    private void setImageForAnswer(View img, JSONClasses.PollAnswer answer) {
        JSONClasses.Base qBase = answer.image;
        if (qBase != null) {
            String strFormat = qBase.formats[0];
            String strUrl = qBase.basePath + qBase.filename + "." + strFormat + "." + qBase.ext;
            Log.d("setImageForAnswer", "url: " + strUrl);
            ImageHelper.getImage(mContext, strUrl, (ImageView)img, displayImageOptions);
        }
    }
}
