/*
 * Displays one tweet, given as a JSON string that newInstance stores under the "args" argument and
 * onCreate reads back into myArgs. onCreateView inflates the tweet layout and passes it to
 * findAndInitViews, which parses the JSON, fills the text, names, date and images, and wires the
 * profile, reply, retweet and favorite handlers. If an exception escapes binding, the error layout
 * is shown instead. Each action first checks for a Twitter connection, then runs the network call
 * on a new thread and posts a toast back through a Handler created on the UI thread.
 * refreshFragment reruns the same binding on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a single featured tweet, passed as JSON in the "args" argument,
 * with reply, retweet and favorite actions.
 */
public class ShowFeaturedItemFragment extends BaseFragment {

    protected LinearLayout menuTopBar;


    protected TextView mftext;


    protected TextView mfname_at;
    protected TextView mfname;
    protected ImageView mPhotoURL;


    protected int mWidth 	; // Width in pixels adjusted to the screen
    protected ImageView mMediaURL;
    /**
     * Raw tweet JSON copied from the arguments in onCreate; findAndInitViews parses it on every
     * bind, so it has to be set before the view is created.
     */
    private String myArgs;
    /**
     * Pattern fields are weekday, month, day, time, numeric zone offset and year; Locale.US keeps
     * the English day and month names parseable whatever the device locale is.
     */
    private SimpleDateFormat parser ;

    /**
     * Keeping the JSON in the arguments Bundle, not in a constructor parameter, lets the framework
     * recreate the fragment with the same tweet through the no-argument constructor.
     */
    public static ShowFeaturedItemFragment newInstance(String jsonTweet) {
        ShowFeaturedItemFragment f = new ShowFeaturedItemFragment();
        Bundle args = new Bundle();
        args.putString("args", jsonTweet);
        f.setArguments(args);
        return f;
    }

    /**
     * Each instance builds its own parser, because SimpleDateFormat holds mutable state and is not
     * safe to share across threads.
     */
    public ShowFeaturedItemFragment() {
        parser= new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myArgs = getArguments() != null ? getArguments().getString("args") : null;
    }
	
	@Override
	public String getFragmentPageName()
	{
		return "";		
	}

    /**
     * Holds whichever layout onCreateView returned, the tweet layout or the error layout;
     * refreshFragment checks for R.id.featured_text to tell which one it has.
     */
    private View myView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // JSONException is logged inside findAndInitViews, so only other exceptions from inflation
        // or binding reach this catch and swap in the error layout.
        try {
            v = inflater.inflate(R.layout.fragment_show_featured_item, container, false);
            myView = v;
            findAndInitViews(v);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowFeaturedItemFragment", e);
            v = myView;
        }
        return v;
    }

    /**
     * Binds the tweet in myArgs to the views under v. It runs at creation and again from
     * refreshFragment, and each run replaces the listeners set by the previous one. A missing
     * required field stops binding at that point, and the views set before it keep their values.
     */
    protected void findAndInitViews(View v) {

        // Calculate the images width, to keep the ratio for all screens
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getWidth is in pixels and the cast truncates: for example, 720 px with a factor of 0.9
        // gives 648.
        mWidth = (int) ( display.getWidth() * MainActivity.mWidthFactor);
        ScrollView mScrollView = (ScrollView) v.findViewById(R.id.scrollview_container);

        mftext = (TextView) v.findViewById(R.id.featured_text);
        mfname = (TextView) v.findViewById(R.id.featured_name);
        mfname_at = (TextView) v.findViewById(R.id.featured_name_at);
        mPhotoURL = (ImageView) v.findViewById(R.id.featured_photo_url);
        mMediaURL = (ImageView) v.findViewById(R.id.featured_media_url);

        TextView reply = (TextView) v.findViewById(R.id.reply);
        TextView retwit = (TextView) v.findViewById(R.id.retwitt);
        TextView favorite = (TextView) v.findViewById(R.id.favorite);

        TextView createdAt = (TextView) v.findViewById(R.id.created_at);

        // Set Design
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        mftext.setTextColor(defColor);

        try {
            JSONObject jsonData = new JSONObject(myArgs);

            Log.d("tweet", "data=" + jsonData);
            JSONObject user = jsonData.getJSONObject("user");

            final String name = user.getString("name");

            // The "@" is added once here, so the shown handle, the reply prefix and both profile
            // URIs all use the prefixed value.
            final String screen_name = "@" + user.getString("screen_name");
            // Kept as text and converted with Long.parseLong only when an action runs.
            final String status_id_str = jsonData.getString("id_str");
            // Only ParseException is caught here. An unparseable date leaves createdAt as laid out
            // and the rest of the tweet is still bound, but a missing created_at key throws
            // JSONException and ends binding.
            try {
                Date d = parser.parse(jsonData.getString("created_at"));
                if (d != null) {
                    String sdate = Utilities.prettyDate(d.getTime(), getActivity());
                    // When prettyDate yields null, the Date is formatted with the device locale
                    // instead.
                    if (sdate != null)//ok
                        createdAt.setText(sdate);
                    else
                        createdAt.setText(d.toLocaleString());//fallback
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            Log.d("Twitter", "screen_name " + screen_name);
            Log.d("Twitter", "status_id_str " + status_id_str);
            String text = jsonData.getString("text");

            //media_url.
            if (jsonData.has("media_url")) {
                // media_url is read from the top level of the tweet object, not from the user
                // object; when it is absent or fails isValidUrl, mMediaURL keeps the visibility
                // set by the layout.
                String media_url = jsonData.getString("media_url");
                Log.d("ShowFeaturedItem", "media_url " + media_url);
                if (URLUtil.isValidUrl(media_url)) {
                    // Power-of-two subsampling plus disk-only caching keeps a possibly large media
                    // bitmap out of the memory cache.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                            .showImageForEmptyUri(R.drawable.placeholder_vid_2x)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();

                    ImageHelper.getImage(getActivity(), media_url, mMediaURL, options);
                    mMediaURL.setVisibility(View.VISIBLE);
                } else {
                    Log.w("ShowFeaturedItem", "media url is not valid");
                }
            }

            // Shared by the avatar and the handle. It first tries the Twitter app's user URI, and
            // if starting that activity throws, for example because no app handles the scheme, it
            // opens the web profile.
            View.OnClickListener profileOpenClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?screen_name=" + screen_name)));
                    } catch (Exception e) {
                        // Twitter app not installed? Show on browser
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/#!/" + screen_name)));
                    }
                }

            };

            //Set the profile image
            if (user.has("profile_image_url_https")) {
                // The "_normal" part is removed before loading, so ".../abc_normal.jpg" becomes
                // ".../abc.jpg".
                String iconURL = user.getString("profile_image_url_https").replace("_normal", "");


                // The RoundedBitmapDisplayer rounds corners with a radius of 100, so an avatar
                // view up to 200 px wide shows as a circle.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(100))
                        .showImageForEmptyUri(R.drawable.avatar_usuario_anonimo)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build();

                ImageHelper.getImage(getActivity(), iconURL, mPhotoURL, options);
                mPhotoURL.setOnClickListener(profileOpenClickListener);
            }

            ImageView bannerImView = (ImageView) v.findViewById(R.id.profile_banner_url);
            // Loads only when the user has a banner and the layout keeps the banner view visible,
            // so a hidden banner view never triggers a download.
            if (user.has("profile_banner_url") && bannerImView.getVisibility() == View.VISIBLE) {
                // The "/mobile_retina" suffix is appended to the base banner URL the JSON
                // provides.
                String banner_url = user.getString("profile_banner_url") + "/mobile_retina";
                ImageHelper.getImage(getActivity(), banner_url, bannerImView);
            } else
                Log.d("tweet", "no banner image");

            // Show the tweet
            mftext.setText(text);
            // Runs after setText so it works on the tweet's text rather than the view's previous
            // content.
            Utilities.linkyfyTweeter(mftext);
            mfname.setText(name);
            mfname_at.setText(screen_name);
            mfname_at.setOnClickListener(profileOpenClickListener);

            // Created on the UI thread during binding, so the Runnables the worker threads post to
            // it run on the UI thread, where Toasts can be shown.
            final Handler hnd = new Handler();
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection the tap only starts the connect task, and the user has
                    // to tap again once connected. The retweet and favorite handlers follow the
                    // same rule.
                    if (!UserDataManager.IsTwitterConnected(getActivity().getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
                    } else {
                        // The dialog opens with "@handle " already typed, so the reply addresses
                        // the tweet's author.
                        TwitterHelper.createShareDialog(getActivity(), screen_name + " ", new PostDialog.PostDialogCallBack() {
                            @Override
                            public void onFinishEditDialog(final String inputText, String mediaID) {
                                // The worker keeps the activity, as the fragment may be detached
                                // before it runs.
                                final Activity act = getActivity();
                                // The toast is posted only after twitterReply returns. The
                                // getActivity check skips it when the fragment has been detached
                                // in the meantime.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TwitterHelper.twitterReply(act, Long.parseLong(status_id_str), inputText);
                                        hnd.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null)
                                                    Toast.makeText(getActivity(), R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, R.drawable.sharetw);

                    }
                }
            });

            retwit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(getActivity().getApplicationContext()))
                        new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
                    else {
                        // The first toast appears before the worker starts, and a second one
                        // confirms after twitterRetwit returns, if the fragment is still attached.
                        Toast.makeText(getActivity(), R.string.twitter_before_retweet, Toast.LENGTH_SHORT).show();
                        final Activity act = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TwitterHelper.twitterRetwit(act, Long.parseLong(status_id_str));
                                hnd.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity(), R.string.twitter_retweet_sent, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(getActivity().getApplicationContext()))
                        new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
                    else {
                        // Same sequence as retweet: an immediate toast, the call on a worker
                        // thread, then a confirmation posted through hnd.
                        Toast.makeText(getActivity(), R.string.twitter_adding_favorite, Toast.LENGTH_SHORT).show();
                        final Activity act = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TwitterHelper.twitterFavorite(act, Long.parseLong(status_id_str));
                                hnd.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity(), R.string.twitter_favorite_added, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        } catch (JSONException e) {
            // A missing user, name, screen_name, id_str, created_at or text ends binding here. All
            // three action listeners are attached after these reads, so a failure leaves none of
            // them wired.
            Log.e("ShowFeaturedTweet", "findAndInitViews", e);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("fragment", "new home fragment destroyed view");
    }


    @Override
    public void refreshFragment() {
        // Rebinds onto the stored view; if onCreateView fell back to the error layout, or no view
        // exists yet, there is nothing to bind and the rebind is skipped.
        if (myView != null && myView.findViewById(R.id.featured_text) != null)
            findAndInitViews(myView);
        // The base refresh runs whether or not the rebind happened.
        super.refreshFragment();
    }
}
