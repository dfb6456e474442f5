/*
 * Shows a tweet action: optional text, an optional image, and a button labeled with a hashtag that
 * lets the user post a prepared tweet. The arguments are a JSON string. findAndInitViews reads
 * actionId, text, hashtag, img_id and tweet from it, starts the image load and wires the button.
 * The downloaded image is saved under a name built from its ID, so the posting thread can attach
 * the same file later. After a successful post, a "tweet_action_done" order carrying the action ID
 * is sent over the socket for the current atcode.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.SocketSingleton;
import com.ralvirix.libs.utils.UserDataManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ShowTweetActionFragment extends BaseFragment {

    protected TextView shTextCommand;
    protected String textToShow;
    /**
     * Set in onCreateView before findAndInitViews runs; the image callback and the posting thread
     * both use it.
     */
    Activity parentActivity;
    ProgressBar mProgressBar;
    /**
     * File name prefix joined with the image ID. For ID "42" the name is
     * "temporary_twitt_action42", and the saving and the attaching code must build the same name.
     */
    String mImageFileName = "temporary_twitt_action";
    private View myView;

    public static ShowTweetActionFragment newInstance(String args1) {
        ShowTweetActionFragment f = new ShowTweetActionFragment();
        Bundle args = new Bundle();
        args.putString("args", args1);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        try {
            // Taken before inflating, because findAndInitViews may start an image load that needs
            // it.
            parentActivity = getActivity();
            view = inflater.inflate(R.layout.fragment_show_tweet_action, container, false);
            myView = view;
            findAndInitViews(view);
         } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            view = myView;
            Log.e("CreateViewError", "ShowTweetActionFragment", e);
        }
        return view;

    }
    @Override
    public String getFragmentPageName() { return "";
	}
    /**
     * Shows the progress bar, then loads the bitmap by ID. The callback hides the progress bar and
     * the text, shows the image, and saves it in "iamat-twitter-action" under the prefixed name.
     */
    protected void getImage(final String imageID, final ImageView imView) {
        mProgressBar.setVisibility(View.VISIBLE);
        if (imageID != null) {
            ImageHelper.getBitmapFromID(parentActivity, imageID, new AtcodeManager.BitmapCallback() {
                @Override
                public void onFinishRequest(Bitmap bitmap) {
                    mProgressBar.setVisibility(View.GONE);
                    shTextCommand.setVisibility(View.GONE);
                    imView.setImageBitmap(bitmap);
                    imView.setVisibility(View.VISIBLE);

                    ImageHelper.
                            saveImageToExternalStorage(bitmap, "iamat-twitter-action", mImageFileName + imageID);

                }
            });
        }
    }

    protected void findAndInitViews(View v) {
        shTextCommand = (TextView) v.findViewById(R.id.sh_text_recieved);
        Button twitterButton = (Button) v.findViewById(R.id.twitter_button);
        // Defaults used when a key is absent: no action ID, no image, and an empty tweet and
        // hashtag.
        String actionID = null;
        String tweet = "";
        String imageID = null;
        String hashtag = "";
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        // If the arguments are not valid JSON, the trace is printed and the defaults are used, but
        // the button is still wired. textToShow is a field, so when "text" is absent it keeps any
        // value from an earlier call.
        try {
            JSONObject args = new JSONObject(getArguments().getString("args"));
            if (args.has("actionId")) {
                actionID = args.getString("actionId");
            }
            if (args.has("text")) {
                textToShow = args.getString("text");
            }
            if (args.has("hashtag")) {
                hashtag = args.getString("hashtag");
            }
            if (args.has("img_id")) {
                imageID = args.getString("img_id");
                getImage(imageID, (ImageView)v.findViewById(R.id.sh_image_received));
            }
            if (args.has("tweet")){
                tweet = args.getString("tweet");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Final copies so the click listener and the posting thread can capture the values.
        final String finalImageID = imageID;
        final String finalTweet = tweet;
        final String finalActionId = actionID;
        twitterButton.setText(hashtag);

        shTextCommand.setText(textToShow);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Twitter is not connected, the tap only starts the connect task; posting
                // needs another tap once the connection is made.
                if (!UserDataManager.IsTwitterConnected(parentActivity.getApplicationContext())) {
                    new TwitterHelper.ConnectTwitterTask(parentActivity).execute();
                } else {
                    PostDialog
                            pd = new PostDialog(parentActivity, getString(R.string.share_twitter), finalTweet, null, R.drawable.sharetw, new PostDialog.PostDialogCallBack() {
                        @Override
                        public void onFinishEditDialog(final String inputText, String mediaID) {
                            Log.d("polls", "backk!!!");
                            // updateStatus makes a network call, which Android does not allow on
                            // the main thread, so the post runs on its own thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean sent = false;
                                    Twitter twitter = TwitterHelper.getTwitterInstance(parentActivity);
                                    StatusUpdate stat = new StatusUpdate(inputText);
                                    // The image is attached only if the saved file exists; if the
                                    // download has not finished, the tweet goes out without media.
                                    if (finalImageID != null && !finalImageID.equals("")) {
                                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iamat-twitter-action", mImageFileName + finalImageID);
                                        if (file.exists())
                                            stat.setMedia(file);
                                    }
                                    try {
                                        twitter.updateStatus(stat);
                                        // Set only when updateStatus returns without a
                                        // TwitterException.
                                        sent = true;
                                    } catch (TwitterException e) {
                                        e.printStackTrace();
                                    }
                                    final boolean sentf = sent;
                                    // Toasts and the socket order are issued back on the UI
                                    // thread.
                                    parentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sentf) {
                                                Toast.makeText(parentActivity, R.string.tweet_sent, Toast.LENGTH_SHORT).show();
                                                JSONObject args = new JSONObject();
                                                try {
                                                    // With no action ID, org.json's put with a null
                                                    // value removes the key, so the order is sent as
                                                    // "{}".
                                                    args.put("id", finalActionId);
                                                    Log.d("polls", "args=" + args.toString());
                                                    SocketSingleton
                                                            .getInstance(AtcodeManager.currentAtcode)
                                                            .sendOrder("tweet_action_done", args.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Toast.makeText(parentActivity, R.string.there_was_an_error_please_try_again, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    pd.show();
                }

            }
        });
    }


    @Override
    public void refreshFragment() {
        // Re-reads the arguments, so the image is requested again and the button gets a new
        // listener.
        findAndInitViews(myView);
        super.refreshFragment();
    }

}
