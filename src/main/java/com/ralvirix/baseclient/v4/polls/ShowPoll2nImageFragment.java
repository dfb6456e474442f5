/*
 * Shows a poll whose answers are images in a GridView, handled differently for normal and SMS
 * polls. onCreateView restores the payload, event and atcode and picks the normal or SMS layout,
 * then findAndInitViews dispatches on mSMSPoll. The normal path fills the grid with
 * Poll2ImageGridAdapter and votes on click while the poll is open. The SMS path uses
 * Poll2ImageSMSGridAdapter and sizes the grid as two square columns. It also records in shared
 * preferences, keyed by mAtcode and the first answer's smsEltreceId, that the poll set was voted,
 * which turns the header image into a browser link.
 */
package com.ralvirix.baseclient.v4.polls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.AtcodeMultitone;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.Utilities;

public class ShowPoll2nImageFragment extends ShowPoll2Fragment {
    Context mContext;

    //
    // Constructor
    //
    public ShowPoll2nImageFragment() {
    }

    /**
     * The payload, mEvent and mAtcode are kept in the bundle so they survive recreation.
     */
    public ShowPoll2nImageFragment(String p_args, String p_event, String p_atcode) {
        Bundle bundle = new Bundle();
        bundle.putString("args", p_args);
        bundle.putString("event", p_event);
        bundle.putString("atcode", p_atcode);
        setArguments(bundle);
        // These are also kept on the fields, so onCreateView reads the bundle only when they are
        // null (or, for mEvent, empty).
        mEvent = p_event;
        mAtcode = p_atcode;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The payload is always taken from the arguments and is logged before the layout is
            // inflated.
            mArgsString = getArguments().getString("args");
            if (mEvent == null || mEvent.equals("")) {
                mEvent = getArguments().getString("event");
            }
            if (mAtcode == null) {
                mAtcode = getArguments().getString("atcode");
            }
            // This must run before mSMSPoll is read to choose the layout.
            onInitGSON();
            Log.d("poll2.nImage.json", mArgsString);

            if (mSMSPoll) {
                myView = inflater.inflate(R.layout.fragment_show_poll2_nimage_sms, container, false);
            } else {
                myView = inflater.inflate(R.layout.fragment_show_poll2_nimage, container, false);
            }

            findAndInitViews(myView, mArgsString);

        } catch (Exception e) {
            // Any exception during setup is logged and replaces the view with the error layout.
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowPollOptionsMainFragment", e);
        }
        return myView;
    }


    /*
    "sms" voting methods
    --------
     */

    private void saveElTreceId(String p_elTreceId) {
        // Stores true under "smsEltreceId_" plus the id in preferences scoped by mAtcode.
        // isPollSetAlreadyVoted reads the same key, so both must keep this format. Saving the same
        // id twice just rewrites the same flag.
        Utilities.saveBooleanToSharedPrefs(getActivity(), mAtcode, "smsEltreceId_" + p_elTreceId, true);
    }

    // Checks in the shared prefs whether the poll set named in the metadata was already voted
    private boolean isPollSetAlreadyVoted(JsonObject metadata) {
        // Returns false when the metadata is null or lacks smsEltreceId. It also returns false,
        // the default, when no flag was saved for that id and atcode.
        boolean pollSetAlreadyVoted = false;
        if (metadata != null) {
            if (metadata.has("smsEltreceId")) {
                if (metadata.get("smsEltreceId")!=null){
                    String smsEltreceId = metadata.get("smsEltreceId").getAsString();
                    pollSetAlreadyVoted = Utilities.loadBooleanFromSharedPrefs(getActivity(), mAtcode, "smsEltreceId_" + smsEltreceId, false);
                }
            }
        }
        return pollSetAlreadyVoted;
    }


    /*
    "sms" voting methods end
    ----------
     */

    protected void findAndInitViewsNotSMS(View p_myView, String jsonString) {
        // Calls the base findAndInitViews directly, because this class's own override is what
        // dispatches here.
        super.findAndInitViews(p_myView, jsonString);
        final JSONClasses.PollAnswer[] answers = mSocketCommandShPoll2.answers;
        if (answers != null) {
            Log.d("poll2." + mQuestionId, "evento " + mEvent);
            Poll2ImageGridAdapter pollAdapter = new Poll2ImageGridAdapter (getActivity(), answers, mEvent, mResult, mQuestionId);
            // GRID VIEW
            GridView gridView = (GridView) p_myView.findViewById(R.id.gridResults);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(pollAdapter);
            Utilities.setGridViewHeightBasedOnChildren(gridView, 3);

            // The listener is attached only for the sh_poll2 event when the poll is unanswered at
            // build time. The answered check is repeated on each click, since a vote may have been
            // cast since then.
            if (mEvent.equals("sh_poll2") && AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2) {
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Log.d("poll2", "click position " + position);

                        // Java precedence groups this as notAnswered && ((available && openTime >
                        // 0) || syncTimeFinished). A finished sync therefore allows a vote even
                        // after the open time has run out.
                        if (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2
                                && (mIsAvailableToVote && getCurrentOpenTime() > 0
                                || AtcodeMultitone.getInstance(mAtcode).isSyncTimeFinished())) {
                            View poll2_status = myView.findViewById(R.id.poll2_status);
                            TextView poll2_status_text = (TextView) myView.findViewById(R.id.poll2_status_text);
                            vote(position);
                            // Disables the tapped cell and shows the sending status. The status
                            // text is read through mActivity, which must be set by now.
                            v.setEnabled(false);
                            poll2_status.setVisibility(View.VISIBLE);
                            poll2_status_text.setVisibility(View.VISIBLE);
                            poll2_status_text.setText(mActivity.getString(R.string.poll2_status_sending));

                            ImageView imageOptionResult = (ImageView) v.findViewById(R.id.optionResult);
                            imageOptionResult.setVisibility(View.VISIBLE);
                            imageOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                        }

                        // Inside this listener the event is always sh_poll2, so an SMS is
                        // attempted on every click, whatever the vote outcome, when the metadata
                        // has both smsTo and smsMessage.
                        if (!mEvent.equals("poll_final_response2")) {
                            // Envío el SMS si aplica
                            JsonObject metadata = answers[position].metadata;
                            if (metadata != null && metadata.has("smsTo") && metadata.has("smsMessage")) {
                                voteSMS(answers[position]);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void findAndInitViews(View p_myView, String jsonString) {
        // mSMSPoll decides which grid adapter, sizing and click rules are used.
        if (!mSMSPoll) {
            findAndInitViewsNotSMS(p_myView, jsonString);
        } else {
            super.findAndInitViews(p_myView, jsonString);

            final ImageView smsImage = (ImageView) p_myView.findViewById(R.id.sms_messages_image);
            RelativeLayout pollFinalCover = (RelativeLayout) p_myView.findViewById(R.id.poll_final_cover);
            // The cover is shown only for the final-results event and hidden for all others.
            if (mEvent.equals("poll_final_response2")) {
                pollFinalCover.setVisibility(View.VISIBLE);
            } else {
                pollFinalCover.setVisibility(View.GONE);
            }

            final JSONClasses.PollAnswer[] answers = mSocketCommandShPoll2.answers;
            if (answers != null) {
                Log.d("poll2." + mQuestionId, "evento " + mEvent);
                Poll2ImageSMSGridAdapter pollAdapter = new Poll2ImageSMSGridAdapter (getActivity(), answers, mEvent, mResult, mQuestionId);
                // GRID VIEW
                final GridView gridView = (GridView) p_myView.findViewById(R.id.gridResults);
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(pollAdapter);
                final ViewGroup gridContainer = (ViewGroup) gridView.getParent();
                // Posted so that the container has been laid out and getWidth() returns its real
                // width. The height fits two square columns: 5 answers in a 720 px container give
                // ceil(5/2)=3 rows of 360 px, which is 1080 px.
                gridContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        int width = gridContainer.getWidth();
                        Log.d("sms", "width = " + width);
                        ViewGroup.LayoutParams params = gridView.getLayoutParams();
                        params.height = (int) Math.ceil(answers.length /2f) * (width / 2);
                        gridView.setLayoutParams(params);
                        gridContainer.requestLayout();
                    }
                });

                // The voting UI is wired only for the open poll and the answered event. For other
                // events the grid only displays results.
                if (mEvent.equals("sh_poll2") || mEvent.equals("poll_answered_response2")) {
                    Log.d("smsVote", "listener added");

                    View poll2_status = myView.findViewById(R.id.poll2_status);
                    TextView poll2_status_text= (TextView) myView.findViewById(R.id.poll2_status_text);
                    poll2_status.setVisibility(View.GONE);
                    poll2_status_text.setVisibility(View.GONE);
                    //Getting if vote is already sent or not
                    JsonObject metadata = answers[0].metadata;
                    // The first answer's metadata identifies the poll set for the whole grid.
                    boolean pollSetAlreadyVoted = isPollSetAlreadyVoted(metadata);
                    // If the set was already voted, the header shows header_sms and opens the
                    // bases_sms string as a URL in a browser. Otherwise it shows primer_sms with
                    // no click handler.
                    if (pollSetAlreadyVoted) {
                        Log.d("smsVote", "already voted is true");
                        smsImage.setImageResource(R.drawable.header_sms);
                        smsImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Open browser
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(getString(R.string.bases_sms)));
                                startActivity(intent);
                            }
                        });
                    } else {
                        smsImage.setImageResource(R.drawable.primer_sms);
                    }

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            Log.d("smsVote", "item click");
                            Log.d("poll2", "click position " + position);

                            // The voted state is re-read on every click, so the header reflects
                            // votes saved on earlier clicks. A vote saved during this click shows
                            // up on the next one.
                            JsonObject metadata = answers[0].metadata;
                            boolean pollSetAlreadyVoted = isPollSetAlreadyVoted(metadata);
                            if (pollSetAlreadyVoted) {
                                Log.d("smsVote", "already voted is true");
                                smsImage.setImageResource(R.drawable.header_sms);
                                smsImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Open browser
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setData(Uri.parse(getString(R.string.bases_sms)));
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                smsImage.setImageResource(R.drawable.primer_sms);
                            }

                            // A server vote needs the sh_poll2 event, an unvoted poll set, an
                            // unanswered question, and either an open window or a finished sync;
                            // the || binds looser than the && as above. On success the set id is
                            // saved, so later clicks and later views of this poll set fall through
                            // to the SMS branch.
                            if (mEvent.equals("sh_poll2") && !isPollSetAlreadyVoted(metadata)
                                    && (AtcodeManager.checkIfPollAlreadyAnswered(mQuestionId) == -2)
                                    && (mIsAvailableToVote && getCurrentOpenTime() > 0
                                    || AtcodeMultitone.getInstance(mAtcode).isSyncTimeFinished())) {
                                Log.d("smsVote", "voto enviado al server");
                                Toast.makeText(getActivity(), "Voto enviado exitosamente", Toast.LENGTH_LONG).show();
                                vote(position);
                                if (metadata != null && metadata.has("smsEltreceId")) {
                                    String eltreceId = metadata.get("smsEltreceId").getAsString();
                                    Log.d("smsVote", eltreceId);
                                    saveElTreceId(eltreceId);
                                } else {
                                    Log.d("smsVote", "dont have smsEltreceId");
                                }
                                ImageView imageOptionResult = (ImageView) v.findViewById(R.id.optionResult);
                                imageOptionResult.setVisibility(View.VISIBLE);
                                imageOptionResult.setImageResource(R.drawable.ico_usuario_seleccion);
                            } else if (metadata != null && metadata.has("smsTo") && metadata.has("smsMessage")) {
                                Log.d("smsVote", "voto SMS enviado");

                                voteSMS(answers[position]);
                            }

                        }
                    });
                }

            }
        }

    }
}
