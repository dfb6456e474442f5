/*
 * Binds an array of poll answers to list rows, one row per answer, and marks each row according to
 * the event string the adapter was built with. For "sh_poll2" it marks only the row whose index
 * the answered lookup returns for the question id. For "poll_answered_response2" it shows
 * percentages when a resource flag allows and marks selected answers. For "poll_final_response2"
 * it always shows percentages, colors the selected row by the result string, and flags the correct
 * answer on a row the user did not pick.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.content.res.ColorStateList;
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
import com.ralvirix.libs.utils.JSONClasses;

public class Poll2NormalListAdapter extends BaseAdapter{

	private Context mContext;

	/**
	 * The event chooses which marking branch getView takes, the result is read only in the final
	 * branch, and the question id keys the answered lookup.
	 */
	JSONClasses.PollAnswer[] mAnswers;
	String mEvent;
	String mResult;
	String mQuestionId;
	
	public Poll2NormalListAdapter(Context context, JSONClasses.PollAnswer[] answers,
			String event, String result, String questionID) {
		this.mContext 	  = context;
		this.mAnswers 	  = answers;
		this.mEvent   	  = event;
		this.mResult    	  = result;
		this.mQuestionId       = questionID;
	}
	
	@Override
	public int getCount() {
		// The fragment builds this adapter only with a non-null answers array, which the count
		// depends on.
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

		// Recycled rows keep the visibility, image and text color set for the answer they showed
		// before. They are put back to the state the layout gave them before each answer is
		// bound.
		LinearLayout row = (LinearLayout) ((convertView == null) ? LayoutInflater.from(mContext).inflate(
				R.layout.poll2_normal_list_item, parent, false) : convertView);

		// A position past the array returns the row without binding it.
		if (this.mAnswers.length > position) {
			try {
				JSONClasses.PollAnswer answer = mAnswers[position];
				
				TextView textView = (TextView) row.findViewById(R.id.txtOption);
				textView.setText(answer.text);
				
				TextView txtPercentage = (TextView) row.findViewById(R.id.txtPercentage);
				
				// This is read for every row. In the sh_poll2 branch its return is compared with
				// position, so a return of 2 marks the third row and -2 matches no row.
				int alreadyAnswer = AtcodeManager.checkIfPollAlreadyAnswered(this.mQuestionId);

				Log.d("poll2", "already answer " + alreadyAnswer);
				Log.d("poll2", "already position " + position);
				
				ImageView optionResult = (ImageView) row.findViewById(R.id.optionResult);
				
				// The layout's initial percentage color, text and visibility and the icon
				// visibility are captured once per view, in a tag keyed by R.id.txtPercentage.
				// Every later bind starts from that snapshot, so a row reused after a winning
				// answer does not keep the correct-answer color.
				if (row.getTag(R.id.txtPercentage) == null) {
					row.setTag(R.id.txtPercentage, new Object[] { txtPercentage.getTextColors(),
							txtPercentage.getText(), txtPercentage.getVisibility(), optionResult.getVisibility() });
				}
				Object[] defaults = (Object[]) row.getTag(R.id.txtPercentage);
				txtPercentage.setTextColor((ColorStateList) defaults[0]);
				txtPercentage.setText((CharSequence) defaults[1]);
				txtPercentage.setVisibility((Integer) defaults[2]);
				optionResult.setVisibility((Integer) defaults[3]);
				
				if (mEvent.equals("sh_poll2")) {
					
					if (alreadyAnswer == position) {
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion);
					} 
					
				} else if (mEvent.equals("poll_answered_response2")) {
					
					// Partial percentages need both a non-null value and the
					// poll2_show_partial_results flag. The final branch below ignores that flag.
					if (answer.percentage != null && mContext.getResources().getBoolean(R.bool.poll2_show_partial_results)) {
						txtPercentage.setVisibility(View.VISIBLE);
						txtPercentage.setText(answer.percentage + "%");
					}
					
					if (answer.selected) {
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_usuario_seleccion);
					} 					
				} else if (mEvent.equals("poll_final_response2")) {

					if (answer.percentage != null) {
						txtPercentage.setVisibility(View.VISIBLE);
						txtPercentage.setText(answer.percentage + "%");
					}
					
					if (answer.selected) {
						optionResult.setVisibility(View.VISIBLE);
						
						// Any result other than won or loser falls back to the neutral selection
						// icon and color.
						if (mResult.equals("won")) {
							optionResult.setImageResource(R.drawable.ico_usuario_acierto);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));
						} else if (mResult.equals("loser")) {
							optionResult.setImageResource(R.drawable.ico_usuario_falla);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_fail));
						} else {
							optionResult.setImageResource(R.drawable.ico_usuario_seleccion);
							txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_selected));
						}
						
					} else if (answer.correct) {
						optionResult.setVisibility(View.VISIBLE);
						optionResult.setImageResource(R.drawable.ico_opcion_correcta);
						txtPercentage.setTextColor(mContext.getResources().getColor(R.color.poll2_text_option_correct));			
					} 
				} 

			} catch (Exception ex) {
				// A binding error is logged and the partly bound row is still returned, so one bad
				// answer does not break the list.
				Log.e("Poll2ImageGridAdapter", "getView", ex);
			}
		}

		return row;
	}

}
