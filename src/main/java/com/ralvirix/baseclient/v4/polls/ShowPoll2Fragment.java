/*
 * Shows a live poll that arrives over the socket and handles voting on it. poll2Selector parses
 * the JSON args with Gson, picks a concrete subclass from the type and the answers' images, and
 * attaches the vote listeners. onInitGSON must run before findAndInitViews, because the latter
 * reads mSocketCommandShPoll2. findAndInitViews fills the question, status banner and points
 * according to the event name. Unless the event is the final one, it then runs an optional start
 * countdown followed by an answer countdown. Both countdowns turn the server start time into local
 * time through AtcodeMultitone's server offset, and the answer countdown also drives a looping
 * clock sound.
 */
package com.ralvirix.baseclient.v4.polls;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.AtcodeMultitone;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.SocketSingleton;
import com.ralvirix.libs.utils.UserDataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;

public abstract class ShowPoll2Fragment extends BaseFragment{
	/**
	 * Answer window length in milliseconds, taken from timing.open; it is added to clock values
	 * and also serves as the progress bar maximum.
	 */
	protected long mTimeToRespond; 
	/**
	 * Poll start instant on the server clock in milliseconds; every remaining-time formula
	 * subtracts the server offset from it to get local time.
	 */
	protected long mServerTime; 
	/**
	 * Delay before the poll opens, added to mServerTime; when it is above zero, the start
	 * countdown runs before the answer countdown.
	 */
	protected long mTimeToStart;
	/**
	 * Compared against "sh_poll2", "poll_answered_response2" and "poll_final_response2"; the empty
	 * default matches none of them.
	 */
	protected String mEvent="";
	protected String mArgsString;
	protected JSONClasses.SocketCommandShPoll2 mSocketCommandShPoll2;
	protected TextView txtPollClock;
	protected TextView txtPollStart;
	private View poll2PointsContainer;
	private TextView poll2PointsLabel;
	protected String mResult = "";
	protected Activity mActivity;
	protected String mQuestionId;
	protected CountDownTimer timeToAnswerCountDown;
	protected CountDownTimer timeToStartCountDown;
	/**
	 * Set to true by checkIfSMS when any answer carries a non-empty smsTo; this class never resets
	 * it to false.
	 */
	protected boolean mSMSPoll = false;
	/**
	 * True from the first answer-timer tick until that timer's onFinish runs.
	 */
	protected boolean mIsAvailableToVote = false;
	protected String mQuestion;
	protected String mAtcode;
	protected View myView;
	String pollState = "";
	private ProgressBar progressBarPoll2;
	private SoundPool mSoundPool;
	/**
	 * Holds -1 until the clock sound's load callback starts playback and stores the real stream
	 * id.
	 */
	private int mStreamNumber = -1;
	private String mPollType = "";
	/**
	 * Gates voteSMS; it starts true and this class never reassigns it.
	 */
	private boolean mAllowSMSInThisDevice = true;
	
	OnVoteSMSListener mOnVoteSMSListener;
	
	
	
	public ShowPoll2Fragment() {
		super();
	}

	
	public interface OnVoteSMSListener {
		public void OnVote(String telefono, String sms);
	}

	/**
	 * Subclass choice: a type starting with "twoImage" gets the two-image fragment, the exact
	 * segmentation type gets its own fragment, and "sms" gets the n-image fragment. Any other type
	 * goes to isnImagePoll, so "quiz" with every answer imaged gets n-image and otherwise normal.
	 * The args must contain a type, or startsWith fails on null. Setting event on the parsed
	 * object only affects this local copy; the constructors get the raw args and evento.
	 */
	public static ShowPoll2Fragment poll2Selector(String evento, String args, String atcode, OnVoteListener listener, OnVoteSMSListener ovsl) {
		ShowPoll2Fragment poll = null;
		Gson gson = new GsonBuilder().create();
		JSONClasses.SocketCommandShPoll2 socketCommandShPoll = gson.fromJson(args, JSONClasses.SocketCommandShPoll2.class);
		socketCommandShPoll.event = evento;
		String pollType = socketCommandShPoll.type;
		if (pollType.startsWith("twoImage")) {
			poll = new ShowPoll2TwoImagesFragment(args, evento, atcode);
		} else if (pollType.equals("santanderSegmentacion")) {
			poll = new ShowPoll2SantanderSegmentacion(args, evento, atcode);
		} else if (pollType.equals("sms")) {
			poll = new ShowPoll2nImageFragment(args, evento, atcode);
		} else {
			if (isnImagePoll(socketCommandShPoll)) {
				poll = new ShowPoll2nImageFragment(args, evento, atcode);
			} else {
				poll = new ShowPoll2NormalFragment(args, evento, atcode);
			}
		}
		poll.setOnVoteSMSListener(ovsl);
		poll.setOnVoteListener(listener);
		return poll;
	}
	
	/**
	 * A type containing "no-image" in any letter case always gives false. Otherwise the result is
	 * true only when every answer has an image with a filename; null or empty answers give true.
	 * For example, two answers where the second has no image give false.
	 */
	private static boolean isnImagePoll(JSONClasses.SocketCommandShPoll2 socketCommandShPoll) {
		String pollType = socketCommandShPoll.type;
		if (pollType.toLowerCase().contains("no-image")) return false;

		boolean ret = true;
		for (int j = 0; socketCommandShPoll.answers != null && j < socketCommandShPoll.answers.length; j++) {
			JSONClasses.PollAnswer answer = socketCommandShPoll.answers[j];
			if (answer.image != null) {
				ret = ret && (answer.image.filename != null);
			} else {
				ret = false;
			}
		}
		return ret;
	}



	/**
	 * Each call builds a new single-stream pool and starts an asynchronous load. The load callback
	 * plays the sample looping forever (loop -1) only if loading succeeded (status 0). The
	 * returned value is whatever mStreamNumber holds when the load is requested.
	 */
	public int playSoundRaw() {
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (status == 0) {
					mStreamNumber = soundPool.play(sampleId, 1.0F, 1.0F, 1, -1, 1.0F);
				}
			}
		});
		mSoundPool.load(myView.getContext(), R.raw.clockstereo, 1);
		return mStreamNumber;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		if (mSoundPool != null) {
			mSoundPool.stop(mStreamNumber);
		}
		Log.d("Poll2Sound", "detached " + mEvent);
	}
	
	@Override
	public String getFragmentPageName() {
		return "";
	}



	/**
	 * Reads the poll JSON from the fragment's "args" argument, then runs checkIfSMS, which needs
	 * the parsed command.
	 */
	public void onInitGSON() {
		Gson gson = new GsonBuilder().create();
		mArgsString = getArguments().getString("args");
		mSocketCommandShPoll2 = gson.fromJson(mArgsString, JSONClasses.SocketCommandShPoll2.class);
		checkIfSMS();
	}



	/**
	 * Stops at the first answer whose metadata has a non-empty smsTo; answers without metadata are
	 * skipped.
	 */
	private void checkIfSMS() {
		JSONClasses.PollAnswer[] answers = mSocketCommandShPoll2.answers;
		if ( answers != null ) {
			for (int i=0; i<answers.length; i++) {
				JSONClasses.PollAnswer answer = answers[i];
				if ( answer.metadata != null ) {
					if ( answer.metadata.has("smsTo") && ! answer.metadata.get("smsTo").getAsString().isEmpty() ) {
						mSMSPoll = true;
						break;
					}
				}
			}
		}
	}



	/**
	 * Aqui se ponen las imagenes, titulo, etc...
	 * Se puede hacer un override about extendiendo de la clase para hacer tu version
	 * 
	 */
	protected void findAndInitViews(View v, String args) {
		// Cached here because the later status branches, timers and getCurrentOpenTime read
		// mActivity.
		mActivity = getActivity();
		Log.d("ShowPoll2Fragment", "current " + mSocketCommandShPoll2.type);

		ImageView imgClock = (ImageView) v.findViewById(R.id.imgClock);
		
		txtPollClock = (TextView) v.findViewById(R.id.txtPollClock);
		
		txtPollStart = (TextView) v.findViewById(R.id.txtPollStart);
		
		poll2PointsContainer = v.findViewById(R.id.poll2_points_container);
		poll2PointsLabel = (TextView) v.findViewById(R.id.poll2_points_label);
		
		this.progressBarPoll2 = (ProgressBar) v.findViewById(R.id.progressBarPoll2);

		mQuestion = mSocketCommandShPoll2.question;
		mQuestionId = mSocketCommandShPoll2.id;

		// Without timing, the three times keep their previous values, which are 0 on first use, so
		// no start countdown runs.
		if (mSocketCommandShPoll2.timing != null) {
			mServerTime = mSocketCommandShPoll2.timing.start;
			mTimeToStart = mSocketCommandShPoll2.timing.countdown;
			mTimeToRespond = mSocketCommandShPoll2.timing.open;
			// The pre-start message is shown only for a fresh sh_poll2 with a countdown.
			// Otherwise, an open window shows its remaining time once clock sync has finished, and
			// "calculating" before that.
			if (mTimeToStart > 0 && mEvent.equals("sh_poll2")) {
				txtPollClock.setVisibility(View.GONE);
				txtPollStart.setText(getString(R.string.poll2_starts_in) + mTimeToStart);
				txtPollStart.setVisibility(View.VISIBLE);
			} else if (mTimeToRespond > 0 && ! mEvent.equals("poll_final_response2") ) {
				progressBarPoll2.setMax((int) mTimeToRespond);
				if (AtcodeMultitone.getInstance(mAtcode).isSyncTimeFinished()) {
					long currentOpenTime = getCurrentOpenTime();
					if (currentOpenTime > 0) {
						txtPollClock.setText( milisToPrettyFormat(currentOpenTime) );
					} else {
						txtPollClock.setText(mActivity.getString(R.string.poll2_timer_finished));
					}
				} else {
					txtPollClock.setText(mActivity.getString(R.string.poll2_timer_calculating));
				}
			}
		}
		
		JSONClasses.Base baseImage = mSocketCommandShPoll2.image;
		if (baseImage != null) {
			if (baseImage.formats != null && baseImage.formats.length > 0) {
				String format = baseImage.formats[0];
				// The URL is built from the first listed format. For example, basePath "p/",
				// filename "q1", format "big" and ext "jpg" give "p/q1.big.jpg".
				String url = baseImage.basePath + baseImage.filename + "." + format + "." + baseImage.ext;
				ImageView pollQuestionImage = (ImageView) v.findViewById(R.id.pollImageQuestion);
				DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(false).cacheOnDisk(true).build();
				ImageHelper.getImage(mActivity, url, pollQuestionImage, displayImageOptions);
				pollQuestionImage.setVisibility(View.VISIBLE);
			}
		}
		TextView pollQuestion = (TextView) v.findViewById(R.id.pollQuestion);
		pollQuestion.setText(mQuestion);

		mResult = mSocketCommandShPoll2.result;
		View poll2Status = v.findViewById(R.id.poll2_status);
		TextView poll2StatusText = (TextView) v.findViewById(R.id.poll2_status_text);
		ImageView poll2StatusIcon = (ImageView) v.findViewById(R.id.poll2_status_icon);
		// Any value above -2 from checkIfPollAlreadyAnswered marks the poll as answered locally,
		// so a fresh poll shows the "sending" banner. The tick code treats -2 as not yet answered.
		if (mEvent.equals("sh_poll2") && AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) > -2) {
			poll2Status.setVisibility(View.VISIBLE);
			String status = mActivity.getString(R.string.poll2_status_sending);
			poll2Status.setBackgroundResource(R.drawable.poll2_state_background_sending);
			String debug = getString(R.string.debug);
			// A debug string resource of "1" appends the question id to the banner text, here and
			// in the later branches.
			if ( debug != null && debug.equals("1") ) {
				status += "\n" + mQuestionId; 
			}
			poll2StatusText.setText(status);
			poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_sending));
		}

		// For an answered response, the banner defaults to "time finished" and switches to "vote
		// sent" if any answer is flagged selected. Points appear only when above zero.
		if (mEvent.equals("poll_answered_response2")) {
			if ( mSoundPool != null ) {
				mSoundPool.stop(mStreamNumber);
			}
			
			if ( mSocketCommandShPoll2.answers != null ) {
				JSONClasses.PollAnswer[] answers = mSocketCommandShPoll2.answers;
				String status = mActivity.getString(R.string.poll2_status_time_finished);
				poll2Status.setBackgroundResource(R.drawable.poll2_state_background_not_participated);
				poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_not_participated));
				for (int i=0; i<answers.length; i++) {
					JSONClasses.PollAnswer answer = answers[i];
					if (answer.selected) {
						status = mActivity.getString(R.string.poll2_status_vote_sent);
						poll2Status.setBackgroundResource(R.drawable.poll2_state_background_vote_sent);
						poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_vote_sent));
						break;
					}
				}
				long pollPoints = mSocketCommandShPoll2.points;
				if ( pollPoints > 0 ) {
					poll2PointsContainer.setVisibility(View.VISIBLE);
					poll2PointsLabel.setVisibility(View.VISIBLE);
					poll2PointsLabel.setText( String.format(mActivity.getString(R.string.poll2_status_points), pollPoints ) );
				}
				poll2Status.setVisibility(View.VISIBLE);
				
				String debug = getString(R.string.debug);
				if ( debug != null && debug.equals("1") ) {
					status += "\n" + mQuestionId; 
				}
				poll2StatusText.setText(status);
			}
		}

		// The final result cancels the countdown and sound and hides the clock, then maps result
		// to a banner. The result must be present, because equals is called on it.
		if (mEvent.equals("poll_final_response2")) {
			if (timeToAnswerCountDown != null) {
				timeToAnswerCountDown.cancel();
			}
			
			if ( mSoundPool != null ) {
				mSoundPool.stop(mStreamNumber);
			}
			
			String status = "";
			progressBarPoll2.setVisibility(View.GONE);
			txtPollClock.setVisibility(View.GONE);
			imgClock.setVisibility(View.GONE);
			poll2Status.setVisibility(View.VISIBLE);
			if (mResult.equals("notparticipated")) {
				status = mActivity.getString(R.string.poll2_status_not_participated);
				poll2Status.setBackgroundResource(R.drawable.poll2_state_background_not_participated);
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_cerrada);
				poll2StatusIcon.setVisibility(View.VISIBLE);
				poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_not_participated));
			} else if (mResult.equals("won")) {

				status = mActivity.getString(R.string.poll2_status_won);
				poll2Status.setBackgroundResource(R.drawable.poll2_state_background_won);
				poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_won));
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_acierto);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			} else if (mResult.equals("loser")) {
				status = mActivity.getString(R.string.poll2_status_loser);
				poll2Status.setBackgroundResource(R.drawable.poll2_state_background_loser);
				poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_loser));
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_falla);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			} else if (mResult.equals("alreadyvoted")) {
				status = mActivity.getString(R.string.poll2_status_already_participated);
				poll2Status.setBackgroundResource(R.drawable.poll2_state_background_already_voted);
				poll2StatusText.setTextColor(getResources().getColor(R.color.poll2_state_text_already_voted));
				poll2StatusIcon.setImageResource(R.drawable.feedback_ico_cerrada);
				poll2StatusIcon.setVisibility(View.VISIBLE);
			}
			long pollPoints = mSocketCommandShPoll2.points;
			Log.d( "poll2.points", "" + pollPoints );
			if ( pollPoints > 0 ) {
				poll2PointsContainer.setVisibility(View.VISIBLE);
				poll2PointsLabel.setVisibility(View.VISIBLE);
				poll2PointsLabel.setText( String.format(mActivity.getString(R.string.poll2_status_points), pollPoints ) );
			}
			
			String debug = getString(R.string.debug);
			if ( debug != null && debug.equals("1") ) {
				status += "\n" + mQuestionId; 
			}
			poll2StatusText.setText(status);
			// An unknown result leaves the status empty, and the banner is hidden again; with
			// debug on, the appended id keeps it visible.
			if (status.equals("")) {
				poll2Status.setVisibility(View.GONE);
			}
		} else {
			// The answer timer is always built. With a start delay, the start timer launches it
			// later; otherwise it starts now.
			setTimeToAnswerTimer();
			if (mTimeToStart > 0) {
				setTimeToStartTimer();
			} else {
				timeToAnswerCountDown.start();
			}
		}
	}

	

	/**
	 * Remaining time = server start - offset + window - now, clamped at 0. For example, 1,000,000
	 * - 2,000 + 30,000 - 1,010,000 gives 18,000 ms.
	 */
	protected long getCurrentOpenTime() {
		long currentOpenTime = mServerTime - AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity) + mTimeToRespond - new Date().getTime();
		if (currentOpenTime < 0) currentOpenTime = 0;
		return currentOpenTime;
	}

	
	/**
	 * The duration uses the same formula with the start delay in place of the answer window.
	 */
	private void setTimeToStartTimer() {
		long timeleftToStart = mServerTime - AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity) + mTimeToStart - new Date().getTime();
		Log.d("synctime.poll2", "timelefttostart=" + timeleftToStart);
		// Each 100 ms tick recomputes the time from the clock instead of trusting
		// millisUntilFinished, so offset changes are picked up. The isAdded checks keep views from
		// being touched after detach.
		timeToStartCountDown = new CountDownTimer(timeleftToStart, 100) {
			public void onTick(long millisUntilFinished) {
				if (isAdded()) {
					long timeleft = mServerTime - AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity) + mTimeToStart - new Date().getTime();
					// Rounds up to whole seconds, so 2,300 ms left shows 3.
					int time = (int)Math.ceil(timeleft/1000.0);
					if (time < 0) {
						txtPollStart.setVisibility(View.GONE);
						txtPollClock.setVisibility(View.VISIBLE);
						timeToAnswerCountDown.start();
					} else {
						txtPollClock.setVisibility(View.GONE);
						txtPollStart.setText(getString(R.string.poll2_starts_in) + time);
						txtPollStart.setVisibility(View.VISIBLE);
					}
				}
			}

			// When the start countdown ends, the clock sound begins and, if there is an answer
			// window, the answer timer starts.
			public void onFinish() {
				if (isAdded()) {
					mStreamNumber = playSoundRaw();
					mSoundPool.setVolume(mStreamNumber, 1.0F, 1.0F);
					
					if (mTimeToRespond > 0) {
						txtPollStart.setVisibility(View.GONE);
						txtPollClock.setVisibility(View.VISIBLE);
						timeToAnswerCountDown.start();
					}
				}
			}
		};
		
		timeToStartCountDown.start();
	}

	/**
	 * Volume rises linearly as time runs out: 2,500 ms left of 10,000 gives 0.75. The playback
	 * rate is 1 + volume/2, so it moves from 1.0 to 1.5 as the window closes.
	 */
	private void setVolumneToPollSound(long timeleftToAnswer,
			long millisUntilFinished) {
		float volume = 1 - ((float) millisUntilFinished / (float) timeleftToAnswer);
		
		if ( mSoundPool != null ) {
			
			mSoundPool.setVolume(mStreamNumber, volume, volume);
			mSoundPool.setRate(mStreamNumber, (volume/2)+1);
		} else {
			
			// The first call creates the pool and starts loading. The stream number is set when
			// loading completes and playback starts, and that is what later stop and setVolume
			// calls use.
			mStreamNumber = playSoundRaw();
			
			mSoundPool.setVolume(mStreamNumber, volume, volume);
		}
	}
	
	/**
	 * The total is captured once, as a final value, and serves as the fixed baseline for the sound
	 * volume. This method only builds the timer; the callers start it.
	 */
	private void setTimeToAnswerTimer() {
		final long timeleftToAnswer = mServerTime - AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity) + mTimeToRespond - new Date().getTime();
		Log.d("synctime.poll2", "timeleftToAnswer=" + timeleftToAnswer);
		timeToAnswerCountDown = new CountDownTimer(timeleftToAnswer, 100) {
			public void onTick(long millisUntilFinished) {
				
				// Any tick, even after detach, marks the poll as open for voting.
				mIsAvailableToVote  = true;
				
				if (isAdded()) {
					long newTimeleftToAnswer = mServerTime - AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity) + mTimeToRespond - new Date().getTime();
					// Under 200 ms left counts as finished. The timer is cancelled, onFinish is
					// invoked by hand, and the field is nulled so the tick does not repeat this.
					if (newTimeleftToAnswer > 199) {
						try {
							
							// Progress is the elapsed time in milliseconds, measured against the
							// maximum set from mTimeToRespond.
							int progress = (int)(mTimeToRespond - newTimeleftToAnswer);
							progressBarPoll2.setProgress(progress);

							// The percentage uses the timer's own remaining time. For example,
							// 6,000 ms left of 30,000 gives 20, which switches to the finishing
							// bar and the hurry-up text colour.
							int porcentage = (int) (100 * millisUntilFinished / mTimeToRespond);
							if (porcentage <= 20 && isAdded()) {
								Drawable finishingProgressBar = getResources().getDrawable(R.drawable.progress_bar_style_finishing);
								progressBarPoll2.setProgressDrawable(finishingProgressBar);
								txtPollClock.setTextColor(getResources().getColor(R.color.poll2_timer_text_hurry_up));
							} else {
								txtPollClock.setTextColor(getResources().getColor(R.color.poll2_timer_text));
							}
								
						} catch (Exception e) {
							Log.e("ShowPoll2Fragment", "problem setting de progress bar: pollId " + mQuestionId, e);
						}
						
						txtPollClock.setText( milisToPrettyFormat(newTimeleftToAnswer) );

						// The sound plays only while this poll is still unanswered locally and the
						// event is a fresh poll.
						if ( mEvent.equals("sh_poll2") && AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2) {
							setVolumneToPollSound(timeleftToAnswer, millisUntilFinished);
						}
						
					} else {
						if (AtcodeMultitone.getInstance(mAtcode).isSyncTimeFinished()) {
							txtPollClock.setText(mActivity.getString(R.string.poll2_timer_finished));
						} else {
							txtPollClock.setText(mActivity.getString(R.string.poll2_timer_calculating));
						}

						if (timeToAnswerCountDown != null) {
							timeToAnswerCountDown.cancel();
							timeToAnswerCountDown.onFinish();
							timeToAnswerCountDown = null;
						}

					}
				}
			}

			// Closes voting, clears the timer, stops the sound and restores the normal progress
			// drawable. It can run from the timer itself or from the manual call in onTick.
			public void onFinish() {
				
				mIsAvailableToVote  = false;
				
				if ( timeToAnswerCountDown != null ) {
					timeToAnswerCountDown.cancel();
					timeToAnswerCountDown = null;
				}
				
				if ( mSoundPool != null ) {
					mSoundPool.stop(mStreamNumber);
				}
				
				
				try {							

					if (isAdded()) {
						Drawable normalProgressBar = getResources().getDrawable(R.drawable.progress_bar_style);
						progressBarPoll2.setProgressDrawable(normalProgressBar);
					}						
					
				} catch (Exception e) {
					Log.e("ShowPoll2Fragment", "problem setting de progress bar: pollId " + mQuestionId, e);
				}
				
			}
		};
		
		
	}

	/**
	 * Stops the sound first. Anonymous users get only a toast when the
	 * only_registered_users_can_vote resource is set. Otherwise the answer is recorded locally,
	 * then sent as "poll_answered2" with the local send time and server offset, and the listener
	 * is notified last.
	 */
	public void vote(int answerId) {
		Log.d("ShowPoll2Fragment." + mQuestionId, "responderYa " + answerId + " " + System.currentTimeMillis());
		if ( mSoundPool != null ) {
			mSoundPool.stop(mStreamNumber);
		}
		
		if ( UserDataManager.isAnonymous(mActivity) && getResources().getBoolean(R.bool.only_registered_users_can_vote) ) {
			Toast.makeText(mActivity, getString(R.string.no_vota_anonimo), Toast.LENGTH_LONG).show();
		} else {
			AtcodeManager.addPollAnswerToList(mQuestionId, answerId);
			JSONClasses.AnsweredTiming timing = new JSONClasses.AnsweredTiming(System.currentTimeMillis(), AtcodeMultitone.getInstance(mAtcode).getServerOffset(mActivity));
			// The answer id is sent as a string.
			JSONClasses.SocketCommandPollAnswered2 socketCommandPollAnswered2 = new JSONClasses.SocketCommandPollAnswered2(mAtcode, mQuestionId, ""+answerId, timing);
			Gson gson = new GsonBuilder().create();
			String answerStr = gson.toJson(socketCommandPollAnswered2);
			Log.d("ShowPoll2Fragment." + mQuestionId, "ShowPoll2Fragment args=" + answerStr);
			SocketSingleton.getInstance(mAtcode).sendOrder("poll_answered2", answerStr);
			if (mOnVoteListener != null) mOnVoteListener.OnVote();
		}
	}
	
	OnVoteListener mOnVoteListener;
	public interface OnVoteListener {
		public void OnVote();
	}
	public void setOnVoteListener(OnVoteListener listener) {
		mOnVoteListener = listener;
	}

	/**
	 * Splits milliseconds into hh:mm:ss and tenths. For example, 3,723,450 gives "01:02:03.4";
	 * hours above 99 simply get more digits.
	 */
	private String milisToPrettyFormat(long open) {
		int decimas = (int)(open%1000)/100;
		int totalSegundos = (int)(open/1000);
		int horas = totalSegundos / 3600;
		int restoSegundos = totalSegundos % 3600;
		int minutos = restoSegundos / 60;
		int segundos = restoSegundos % 60;
		return (horas < 10 ? "0" : "") + horas + ":" + (minutos < 10 ? "0" : "") + minutos + ":" + (segundos < 10 ? "0" : "") + segundos + "." + decimas;
	}



	@Override
	public void refreshFragment() {
		findAndInitViews(myView, mArgsString);
		super.refreshFragment();
	}

	
	/**
	 * The answer's metadata must hold both smsTo and smsMessage. The listener receives them as the
	 * phone number and message.
	 */
	protected void voteSMS(JSONClasses.PollAnswer answer) {
		if ( mAllowSMSInThisDevice ) {
			JsonObject metadata = answer.metadata;
			String smsTo = metadata.get("smsTo").getAsString();
			String smsMessage = metadata.get("smsMessage").getAsString();
			Log.d("sms", "smsTo " + smsTo);
			Log.d("sms", "smsMessage " + smsMessage);
			if ( mOnVoteSMSListener != null ) {
				mOnVoteSMSListener.OnVote(smsTo, smsMessage);
			}
		}
	}



	public void setOnVoteSMSListener(OnVoteSMSListener listener) {
		mOnVoteSMSListener = listener;	
	}

}
