/*
 * Fills a grid of poll answers with the same layout flow as the image grid, but with fewer marks
 * per event. Each cell shows the answer image as decoded and the text, plus a percentage and icon
 * that depend on the event. sh_poll2 marks the position already answered, and
 * poll_answered_response2 only shows percentages when partial results are enabled.
 * poll_final_response2 shows percentages and marks every correct answer, whichever answer was
 * selected and whatever mResult holds.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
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

/**
 * Variant of the image grid without cropping or rounding, where each position is filled whenever it is shown.
 */
public class Poll2ImageSMSGridAdapter extends BaseAdapter {

    private Context mContext;
    JSONClasses.PollAnswer[] mAnswers;
    String mEvent;
    String mResult;
    String mQuestionID;
    /**
     * Only downsampling and disk caching are set; no preprocessor or displayer.
     */
    DisplayImageOptions displayImageOptions;

    public Poll2ImageSMSGridAdapter(Context context, JSONClasses.PollAnswer[] answers, String event, String result, String questionID) {
        this.mContext = context;
        this.mAnswers = answers;
        this.mEvent = event;
        this.mResult = result;
        this.mQuestionID = questionID;
        this.displayImageOptions = new DisplayImageOptions.Builder().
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

        LinearLayout view = (LinearLayout) convertView;

        if (convertView == null) {
            view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.poll2_image_sms_list_item, parent, false);
            TextView initialPercentage = (TextView) view.findViewById(R.id.txtPercentage);
            // Initial percentage visibility, percentage colors and result icon visibility,
            // captured once per new view and restored on each bind.
            view.setTag(new Object[]{initialPercentage.getVisibility(), initialPercentage.getTextColors(),
                    view.findViewById(R.id.optionResult).getVisibility()});
        }
        Object[] initialState = (Object[]) view.getTag();

        // Every call binds the position and puts back the visibility and color the layout had
        // when inflated, so a recycled view never keeps another row's content or marks.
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
                switch(mEvent){
                    case "sh_poll2":
                        if (alreadyAnswer == position) {
                            imgOptionResult.setVisibility(View.VISIBLE);
                            imgOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                        }
                        break;
                    case "poll_answered_response2":
                        // Si está seteado el % debo dejar que se vea, sino xq lo vea debe terminar la encuesta
                        if (answer.percentage != null && mContext.getResources().getBoolean(R.bool.poll2_show_partial_results)) {
                            txtPercentage.setVisibility(View.VISIBLE);
                            txtPercentage.setText(answer.percentage + "%");
                        }
                        break;
                    case "poll_final_response2":
                        if (answer.percentage != null) {
                            txtPercentage.setVisibility(View.VISIBLE);
                            txtPercentage.setText(answer.percentage + "%");
                        }

                        if(answer.correct) {
                            imgOptionResult.setVisibility(View.VISIBLE);
                            imgOptionResult.setImageResource(R.drawable.ico_opcion_correcta);
                            // ContextCompat resolves the color resource across API levels using
                            // the adapter's context.
                            txtPercentage.setTextColor(ContextCompat.getColor(mContext, R.color.poll2_text_option_correct));
                        }
                        break;
                }

            } catch (Exception ex) {
                // Failures are logged under the image grid's tag, and the view is returned as
                // bound so far.
                Log.e("Poll2ImageGridAdapter", "getView",  ex);
            }
        }

        return view;
    }

    /**
     * Builds the URL as basePath + filename + "." + formats[0] + "." + ext and skips answers
     * without an image.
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
