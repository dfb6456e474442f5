/*
 * Hosts every content screen of the app in one drawer activity. The side menu is built from the
 * atcode info JSON. Menu taps, deep links, saved state, search submits and socket commands all
 * become section strings, which showSection routes to an open method that builds a fragment and
 * passes it to replaceFragment. On each resume, initConnectionManager arms a callback that fetches
 * metadata once; metadataCallback then starts the socket, registers push and may refresh the
 * atcode. Socket events reach socketReceiver and are posted to the UI thread: history events go to
 * executeVivo, all others to executeNonHistoryComand.
 */
package com.ralvirix.baseclient.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter;
import com.ralvirix.baseclient.v4.adapters.PeopleImageGridAdapter;
import com.ralvirix.baseclient.v4.adapters.SideMenuListAdapter;
import com.ralvirix.baseclient.v4.agenda.AgendaSchedulerAsyncTask;
import com.ralvirix.baseclient.v4.camera.ShowCameraFragment;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.baseclient.v4.chat.ChatPeopleFragment;
import com.ralvirix.baseclient.v4.chat.ShowChatsListFragment;
import com.ralvirix.baseclient.v4.fixture.FixtureController;
import com.ralvirix.baseclient.v4.fixture.ShowFixturePagerFragment;
import com.ralvirix.baseclient.v4.fixture.ShowFixtureSectionPagerFragment;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.FeedbackDialogFragment;
import com.ralvirix.baseclient.v4.fragments.MensajeErrorFragment;
import com.ralvirix.baseclient.v4.fragments.RssReader;
import com.ralvirix.baseclient.v4.fragments.ShowAboutFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAgendaDetalleFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAgendaFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAttendeesListFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBadgeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBrowserFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFacebookFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFeedbackFragment;
import com.ralvirix.baseclient.v4.fragments.ShowGoogleMapFragment;
import com.ralvirix.baseclient.v4.fragments.ShowIframeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowImageFragment;
import com.ralvirix.baseclient.v4.fragments.ShowLogFragment;
import com.ralvirix.baseclient.v4.fragments.ShowMapFragment;
import com.ralvirix.baseclient.v4.fragments.ShowNewHomeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPeopleGridFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPersonFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPlanFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedDetailFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTwitterFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoListFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.fragments.ShowWelcomeVideoListFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;
import com.ralvirix.baseclient.v4.recetas.RecetasFavoritesManager;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalle;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalleVivo;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetasPager;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetasSearch;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentSeccionRecetas;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.AtcodeMultitone;
import com.ralvirix.libs.utils.HistoryManager;
import com.ralvirix.libs.utils.Iamat;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.SocketSingleton;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The implemented interfaces let fragments call back into the activity: the search view reports
 * query text, attached fragments report their page, and the live pager reports video plays, image
 * clicks and SMS votes.
 */
public class MainActivity extends ActionBarActivity implements
        SearchView.OnQueryTextListener, BaseFragment.OnFragmentAttached, ShowVideoFragment.OnVideoPlayListener,
        ShowImageFragment.OnImageClickListener, ShowPoll2Fragment.OnVoteSMSListener {

    /**
     * Mutable default for the recipes endpoint. setUpSideMenu overwrites it with the url parameter
     * of any included menu entry whose type is "recipes". If several such entries exist, the last
     * one in the menu array wins.
     */
    public static String RECETAS_URL = "http://203.0.113.10/cocineros/mobile.php";
    /**
     * Bundle key under which onSaveInstanceState stores mSectionName, so onRestoreInstanceState
     * can reopen the same section after the activity is recreated.
     */
    private static final String LAST_SECTION = "last_section";
    /**
     * Request code for the Facebook new-permission requests in authorizePublish and authorizeRead;
     * their results come back through onActivityResult to uiHelper.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Bundle key for pendingAnnounce, written in onSaveInstanceState and read back in onCreate
	 * with a default of false.
	 */
	private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
	private static final String TAG = "MainActivity";
    public static final int REQUEST_FROM_PLAN = 222;
    /**
     * Passed to camaraOnClick by callers; onActivityResult matches it to upload the photo whose
     * path camaraOnClick saved in prefs.
     */
    public static final int RESULT_FROM_CAMERA = 111;
    /**
     * onActivityResult matches this request code to mark the first run as done and then show the
     * current event.
     */
    public static final int WELLCOME_VIDEO_REQUEST_CODE = 112;
    /**
     * onActivityResult matches this request code to post the saved photo against the id stored
     * under "idPhotoAction".
     */
    public static final int RESULT_FROM_PHOTO_ACTION = 113;
	/**
	 * registerNotificationReceiver appends this to the package name with a dot to form the
	 * broadcast action that the receiver listens for.
	 */
	public static String NOTIFICATION_ACTION_FILTER = "PUSH_ACTION";

    /**
     * Width of the default display in pixels, set in onCreate before the atcode check, so it is
     * filled even when onCreate restarts the app.
     */
    public static int mScreenWidth;
    /**
     * Reset to 1 each time customizeLookAndFeel runs.
     */
    public static double mWidthFactor;
    public static double mPaddingTop;

    /**
     * Index of the last side menu row passed to selectItem; it stays -1 until the first tap.
     */
    public int mLastItemSelected = -1;

    /**
     * The raw string last given to showSection, query included, so a restored activity reopens,
     * for example, "people?id=7" and not just "people".
     */
    public String mSectionName;
    /**
     * Static, so the value survives across activity instances. setFragmentsState sets it to true
     * only when the new fragment is the live pager, and onPrepareOptionsMenu also requires the
     * show_interactive_filter resource to be true.
     */
    public static boolean showInteractiveFilter = true;

    //Side Menu ---------------------------------------------------------------
    public ListView mDrawerList;
    /**
     * Built over mSideMenuList and mSideMenuHashMap; callers that change unread chat state call
     * notifyDataSetChanged on it to redraw the rows.
     */
    public SideMenuListAdapter mSideMenuAdapter;
    /**
     * Maps each included menu id to the JSON text of its menu entry; showSection reads the entry's
     * type and parameters from here by the URI's last path segment.
     */
    protected HashMap<String, String> mSideMenuHashMap;
    /**
     * Menu ids in the order of the atcode "menu" array; a drawer row position indexes this list in
     * selectItem.
     */
    protected ArrayList<String> mSideMenuList;
    /**
     * Also used for keep-screen-on and the background color; setupDrawer looks it up again if it
     * is still null.
     */
    public DrawerLayout mDrawerLayout;
    /**
     * Created in setupDrawer. It can stay null when onCreate returns early to restart the app,
     * which is why onPostCreate checks it.
     */
    protected ActionBarDrawerToggle mDrawerToggle;

    protected ActionBar mActionBar;

    /**
     * Recreated on every onResume and cancelled on every onPause, because a cancelled Timer cannot
     * schedule again.
     */
    Timer mGoogleAnayticsRefreshTimer;

    Intent mBackSocketIntenetService;

    /**
     * Created once in onCreate; the same instance is registered in onResume and unregistered in
     * onPause, tracked by isCommandReceiverRegistered.
     */
    protected MyNotificationReceiver myNotificationReceiver;
    /**
     * Connectivity broadcast receiver; initConnectionManager replaces it on each resume and
     * onDestroy unregisters the last one.
     */
    IamatConnectionManager.NetworkReceiver mNetworkReceiver;

    /**
     * The screen shown now. replaceFragment sets it and onBackPressed recomputes it. Many handlers
     * compare its exact class with getClass() ==, so a subclass of a checked fragment type does
     * not match.
     */
    protected BaseFragment mCurrentFragment;


    /**
     * Local clock time in milliseconds when the last sync order went out; 0 means not yet loaded
     * from prefs.
     */
    protected long mSyncTimeSent;

    /**
     * Set from the new fragment's searchImplemented() by setFragmentsState; onPrepareOptionsMenu
     * shows the search widget only when the filter is not shown.
     */
    boolean mShowSearchWidget = false;

    /**
     * Once true it stays true for this activity instance; IsDebugMode and debugEnableListener both
     * set it.
     */
    boolean mDebugMode = false;
    /**
     * Static, so messages logged before the log screen opens are kept; each logDebug call appends
     * three entries.
     */
    public static ArrayList<String> logMessages = new ArrayList<String>();
    /**
     * Given to the about screen by openAboutBox. When the about screen triggers it, debug mode
     * turns on, the options menu is rebuilt so onCreateOptionsMenu makes the debug log item
     * visible, and an analytics event is labelled with "userID-userName".
     */
    protected ShowAboutFragment.DebugEnableListener debugEnableListener
    = new ShowAboutFragment.DebugEnableListener() {
        public void onDebugEnable() {
            Log.d("debugger", "on debug enabled");
            mDebugMode = true;
            supportInvalidateOptionsMenu();
            String userName = UserDataManager.userID + "-" + UserDataManager.userName;
            GoogleAnalyticsManager.sendEventToAnalytics(getApplicationContext(), AtcodeManager.currentAtcode, "DebugModeEnabled", userName);

        }
    };


    /**
     * Fetches the URL and stores the body in per-atcode prefs under the URL itself as key. The
     * atcode is read when the response arrives, not when the request is made. A failure leaves any
     * earlier cached body in place.
     */
    public static void cacheURLtoShared(final String url, final Context context) {
        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, url, response);

            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
            }

        });
    }

	/**
	 * Guards registerNotificationReceiver and the unregister in onPause, so the receiver is
	 * registered at most once between a resume and the following pause.
	 */
	boolean isCommandReceiverRegistered = false;

    /**
     * Writes to logcat and to logMessages. For example, logDebug("event received Subscribed")
     * appends a timestamp formatted as dd/MM/yy HH:mm:ss.SSS, then the message, then "---".
     */
    public static void logDebug(String message) {
        Log.d("debug",message);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        logMessages.add(formatter.format(mCalendar.getTime()));
        logMessages.add(message);
        logMessages.add("---");

    }

    /**
     * Warms the chat data only when the atcode's sections object has an attendees entry with
     * include set to true. Messages are fetched first, and attendees are requested only inside the
     * messages callback; the unread user list is computed and the side menu redrawn only when both
     * results are non-null.
     */
    private void preloadChat()
    {

        // optJSONObject gives null when "sections" is absent; the has() call below needs a
        // sections object to be present.
        JSONObject sections = AtcodeManager.getAtcodeInfo(this).optJSONObject("sections");

        if (sections.has("attendees"))
        {

                JSONObject attendees = sections.optJSONObject("attendees");

            if (attendees == null)
            {
                Log.d("lifecycle", "no attendees");
                return;
            }
            else
            {
            // optBoolean gives false when "include" is missing or not a boolean, so the chat
            // preload is skipped in that case as well.
            if (!attendees.optBoolean("include"))
            {
                Log.d("lifecycle", "no attendees");
                return;
            }
                Log.d("lifecycle", "Get attendees");
                ChatManager.getMessages(this, new ChatManager.MessagesCallback() {
                    @Override
                    public void onMessages(final String messages) {
                        Log.d("chat","onMessages");

                        // Nested inside the messages callback so that both the messages and the
                        // attendees are available before the user id list is derived from the
                        // messages.
                        ChatManager.getAttendees(MainActivity.this, new ChatManager.AttendeesCallback() {
                            @Override
                            public void onAtendees(String attendees) {
                                if(attendees!=null  && messages!=null)
                                {
                                    ChatManager.getUserIDsListFromMessages(MainActivity.this, messages);
                                    // The menu is redrawn so rows can reflect the user ids just
                                    // derived from the messages.
                                    mSideMenuAdapter.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                });


            }



        }

    }


    /**
     * Returns the cached send time. The in-memory value is 0 after a new instance starts, and the
     * prefs copy is read only then. A stored "12345" returns 12345 and is cached; an empty or
     * unparseable value is logged and 0 is returned.
     */
    protected long getSyncTimeSent(Context ctx){
        if ( mSyncTimeSent == 0 ){
            String syncTimeSent = Utilities.loadStringFromSharedPrefs(ctx, AtcodeManager.currentAtcode, "syncTimeSent");
            if ( syncTimeSent != null && !syncTimeSent.equals("")){
                try {
                    mSyncTimeSent = Long.parseLong(syncTimeSent);
                }catch (Exception ex){
                    Log.e("getSyncTimeSent", syncTimeSent, ex);
                }
            }
        }
        return mSyncTimeSent;
    }

    /**
     * Stores the current time in the field and in per-atcode prefs, so a sync_time_response that
     * arrives after the activity is recreated is still measured against the right send time.
     */
    protected void setSyncTimeSent(Context ctx){
        mSyncTimeSent = new Date().getTime();
        Utilities.saveStringToSharedPrefs(ctx, AtcodeManager.currentAtcode, "syncTimeSent", String.valueOf(mSyncTimeSent));
    }


    /**
     * Rebuilds the drawer from the atcode "menu" array. Entries with include true are added in
     * array order, and "recipes" and "fixture" entries also get extra setup. A parse failure on
     * any entry is logged and ends the loop, but entries added before it stay, and the adapter is
     * still attached.
     */
    protected void setUpSideMenu() {

        // Outside the try block, so menuColor must be a string Color.parseColor accepts, such as
        // "#336699"; anything else throws out of this method.
        int backgroundColor = Color.parseColor(AtcodeManager.menuColor);
        mDrawerList.setCacheColorHint(backgroundColor);

        mDrawerList.setBackgroundColor(backgroundColor);
        mDrawerList.setVerticalScrollBarEnabled(false);

        HashMap<String, String> mMenuFragmentsData = new HashMap<String, String>();
        // Fresh collections on each call, so a second call after an atcode refresh drops entries
        // that the new menu no longer includes.
        mSideMenuHashMap = new HashMap<String, String>();
        mSideMenuList = new ArrayList<String>();

        try {
            JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this);
            JSONArray menu = atcodeInfo.getJSONArray("menu");
            for (int i = 0; i < menu.length(); i++) {
                JSONObject jobj = menu.getJSONObject(i);
                // getBoolean throws when "include" is missing or not a boolean, which ends the
                // loop through the catch below.
                boolean include = jobj.getBoolean("include");
                if (include) {
                    String sectionName = jobj.getString("id");
                    mMenuFragmentsData.put(sectionName, jobj.toString());
                    // A recipes entry changes the static RECETAS_URL, prefetches the section list
                    // from it into prefs via cacheURLtoShared, and loads the saved favorites.
                    if(jobj.optString("type").equals("recipes")) {
                        RECETAS_URL =jobj.optJSONObject("parameters").optString("url");
                        cacheURLtoShared(RECETAS_URL +"?menu=seccionesrecetas", this);
                        RecetasFavoritesManager.loadFavoritesFromShared(this);

                    }
                    // Fixture entries are registered by their menu id, the same id that
                    // showSection later matches by the "_fixture_" prefix.
                    if(jobj.optString("type").equals("fixture")) {
                        FixtureController.addFixtureMenu(sectionName, jobj);
                    }

                    if (!Utilities.isTablet(this)) {
                        mSideMenuList.add(sectionName);
                        mSideMenuHashMap.put(sectionName, jobj.toString());
                    } else {
                        mSideMenuList.add(sectionName);
                        mSideMenuHashMap.put(sectionName, jobj.toString());
                    }
                }
            }


        } catch (Exception e) {
            Log.e("setUpSideMenu", "parsing atcodeInfo", e);
        }
        // Built through the overridable factory so a subclass can supply its own row layout over
        // the same two collections.
        mSideMenuAdapter = createSideMenuListAdapter();
        mDrawerList.setAdapter(mSideMenuAdapter);
        // A tap on a row goes to selectItem with the row position.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    }


    /**
     * Public factory, called by setUpSideMenu; an override must keep using the given list and map,
     * since selectItem and showSection read those same collections.
     */
    public SideMenuListAdapter createSideMenuListAdapter() {
        return new SideMenuListAdapter(this, mSideMenuList, mSideMenuHashMap);
    }


    /**
     * Applies the atcode's look and then builds the menu, action bar and drawer, in that order.
     * The screen is kept on. A background image id takes priority: the image is loaded into
     * mainBackground and the drawer layout is made fully transparent so the image shows through;
     * otherwise a non-empty background color is painted on the drawer layout.
     */
    private void customizeLookAndFeel(String atcode) {
        mDrawerLayout.setKeepScreenOn(true);

        mWidthFactor = 1;

        ImageView mainBackground = (ImageView) findViewById(R.id.mainBackground);

        Log.d("main_background", "background " + AtcodeManager.background);
        // equals is called on the field itself, so AtcodeManager.background must be non-null here;
        // an empty string means no background image.
        if (!AtcodeManager.background.equals("")) {
            AtcodeManager.getBitmapFromID(MainActivity.this, AtcodeManager.background, mainBackground);
            mDrawerLayout.setBackgroundColor(Color.argb(0,0,0,0));

        } else {
            if (!AtcodeManager.backgroundColor.equals("")) {
                mDrawerLayout.setBackgroundColor(Color.parseColor(AtcodeManager.backgroundColor));
            }


        }

        // Runs before setUpSideMenu; the title lookups in showSection and the open methods read
        // Utilities.mDefaultSideMenu for their fallback labels.
        Utilities.createDefaultSideMenuTable(this);
        setUpSideMenu();
        actionBarStyle();
        setupDrawer();

    }


    /**
     * Home-as-up is enabled so the drawer toggle icon is shown and handled as the home button. The
     * header color is applied only when it is non-null and non-empty, so a missing value keeps the
     * theme's bar.
     */
    private void actionBarStyle() {

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (AtcodeManager.headerColor != null && !AtcodeManager.headerColor.equals("")) {
            Log.d("style.header", AtcodeManager.headerColor);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AtcodeManager.headerColor)));
        }


    }

    /**
     * Runs when a social network registration completes. The socket gets a "socket_restart" order
     * so the server sees the new identity, the wait dialog from onSessionStateChange is dismissed,
     * and the current fragment and the menu are rebuilt for the new user. Failures are ignored.
     */
    AtcodeManager.StringCallback registerSocialCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(String response) {
            Log.d("StateMachine", "registerSocialCallback.onFinishRequest");
            SocketSingleton.getInstance(AtcodeManager.currentAtcode).sendOrder("socket_restart", "");
            dismissWaitDialog();
            refreshFragment();
            setUpSideMenu();
        }

        @Override
        public void onFailureRequest(String failure) {
        }

    };

    /**
     * Posts the Facebook friends list only when it differs from the copy cached in prefs. The
     * cache is written only after a successful post, so after a failed post the strings still
     * differ and the next call tries again. Malformed JSON is caught and logged.
     */
    AtcodeManager.StringCallback getFriendsCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(final String strFriendsArray) {
            Log.d("friends.facebook.callback", strFriendsArray);
            try {

                String oldFriendsArray = Utilities.loadStringFromSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "facebookFriends");
                if(oldFriendsArray!=null && oldFriendsArray.equals(strFriendsArray)) {
                    Log.d("friends.facebook.callback", "friends not changed");
                }
                else
                {
                    JSONArray friendsArray = new JSONArray(strFriendsArray);
                    ApiCalls.postFriends(AtcodeManager.currentAtcode, friendsArray, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d("friends.post.success", response);
                            Utilities.saveStringToSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "facebookFriends", strFriendsArray);

                        }

                        @Override
                        public void onFailure(String responseBody, Throwable error) {
                            Log.e("friends.post.failure", responseBody, error);

                        }
                    });
                }
            }
            catch (Exception ex){
                Log.e("getFriendsCallback", strFriendsArray, ex);
            }
        }

        @Override
        public void onFailureRequest(String failure) {
            Log.e("getFriendsCallback", "" + failure);
        }

    };

	/**
	 * Facebook SDK lifecycle helper. Every activity lifecycle call and onActivityResult is
	 * forwarded to it, so the session and pending dialogs keep their state across recreation.
	 */
	private UiLifecycleHelper uiHelper;
    
    /**
     * Shows a full-screen error message with the action bar and history tiles hidden; used for the
     * connection limit and offline cases.
     */
    private void openMensajeError(String mensaje) {
        hideAppFrame(mActionBar);

        MensajeErrorFragment mensajeFragment = new MensajeErrorFragment(mensaje);
        replaceFragment(mensajeFragment, null, mensajeFragment.getFragmentTag());
    }

    /**
     * Failures are caught and logged. For example, a missing historyController view makes
     * findViewById return null and the setVisibility call throws.
     */
    private void hideAppFrame(ActionBar actionBar) {

        try {

            actionBar.hide();
            Log.d("Login", "actionBar " + actionBar.isShowing());

            LinearLayout tiles = ((LinearLayout) findViewById(R.id.historyController));
            tiles.setVisibility(View.GONE);
            Log.d("tiles", "hiding tiles");

        } catch (Exception e) {
            Log.e("hideAppFrame", "error", e);
        }

    }

    /**
     * Only the action bar is shown again; the history tiles hidden by hideAppFrame are not made
     * visible here.
     */
    private void showAppFrame(ActionBar actionBar) {

        actionBar.show();

    }
	/**
	 * Restored from the saved bundle in onCreate and saved again in onSaveInstanceState;
	 * tokenUpdated reads it.
	 */
	private boolean pendingAnnounce;


    /**
     * Static, so the reference outlives one activity instance; each show call replaces it, and
     * dismiss acts only on the most recent dialog.
     */
    static ProgressDialog mLoadingVivoDialog;
    static ProgressDialog mProgressDialog;
    /**
     * Cancelable, so the user can close it with back; getHistory's success callback dismisses it
     * when history arrives.
     */
    public void showLoadingVivoDialog(String message) {
        mLoadingVivoDialog = ProgressDialog.show(this, "", message);
        mLoadingVivoDialog.setCancelable(true);

        Log.d("dialog", "show mLoadingVivoDialog dialog");
    }

    /**
     * The reference is not cleared, so a later call dismisses the same dialog again.
     */
    public void dismissLoadingVivoDialog() {
        Log.d("dialog", "mLoadingVivoDialog "+(mLoadingVivoDialog!=null));
        if (mLoadingVivoDialog != null) {
            Log.d("dialog", "dismiss mLoadingVivoDialog dialog");
            mLoadingVivoDialog.dismiss();
        }
    }

    /**
     * Stops this activity's socket use under the "MainActivity" owner tag, then relaunches the
     * package's launch activity with CLEAR_TOP and finishes, so the app starts over from atcode
     * selection.
     */
    public void restartApp() {
            SocketSingleton.getInstance(AtcodeManager.currentAtcode).stop("MainActivity");

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }



    /**
     * Installs a two-stage connection callback. The first notification after each resume fetches
     * and parses metadata, or on disconnect marks the strip and stops the socket; then it swaps
     * itself for a second callback. Later notifications reach only the second one, which reloads
     * history and starts the socket when connected. This way metadata is fetched once per resume,
     * not on every change.
     */
    public void initConnectionManager()
    {

        IamatConnectionManager.getInstance(this);

        // initConnectionManager runs on every onResume. The receiver of an earlier resume is
        // unregistered before a new one is registered, so one is active and onDestroy releases it.
        IamatConnectionManager.setConnectionCallback(new IamatConnectionManager.ConnectionStateCallback() {
            @Override
            public void onStateChanged(boolean connected) {
                Log.d("IamatConnectionManger", "First callback, calls updateAndParseMetadata");
                if (connected) {
                    // A non-empty atcode_tag resource selects metadata by tag; otherwise metadata
                    // is requested for the current atcode. Both paths end in metadataCallback.
                    String atcodeTag = getString(R.string.atcode_tag);

                    if (atcodeTag!=null && !atcodeTag.equals(""))
                    {
                        MetadataManager.getAndParseMetadataByTag(MainActivity.this, atcodeTag, metadataCallback);
                    }
                    else
                    {
                    MetadataManager.getAndParseMetadataByAtcodes(MainActivity.this, AtcodeManager.currentAtcode , metadataCallback);
                    }
                }
                else
                {
                    MainActivity.this.connectionStatusStripSet(R.string.status_disconnected, MainActivity.this.getResources().getColor(R.color.status_disconnected));
                    SocketSingleton.getInstance(AtcodeManager.currentAtcode).stop("MainActivity");

                }
                // Replaces the first callback from inside itself, so metadata is not fetched again
                // until the next onResume installs the first stage anew.
                IamatConnectionManager.setConnectionCallback(new IamatConnectionManager.ConnectionStateCallback() {

                    @Override
                    public void onStateChanged(boolean connected) {

                        Log.d("IamatConnectionManger", "Second callback, calls startSocketService");

                        if (connected)
                        {
                             getHistory();

                                // The socket is started only for a non-null, non-empty atcode,
                                // because SocketSingleton instances are keyed by the atcode.
                                if (AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("")) {
                                    Log.i("StateMachine.Connected", "SocketSingleton start ");
                                    SocketSingleton.getInstance(AtcodeManager.currentAtcode).start("MainActivity");
                                }
                        }
                        else
                        {
                            MainActivity.this.connectionStatusStripSet(R.string.status_disconnected, MainActivity.this.getResources().getColor(R.color.status_disconnected));
                            SocketSingleton.getInstance(AtcodeManager.currentAtcode).stop("MainActivity");
                        }


                        // Also runs the base callback's own handling after the app's handling.
                        super.onStateChanged(connected);
                    }


                });



                super.onStateChanged(connected);
            }
        });



        IntentFilter networkReceiverFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (mNetworkReceiver != null)
            unregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = new IamatConnectionManager.NetworkReceiver();
        this.registerReceiver(mNetworkReceiver, networkReceiverFilter);

        // Each resume starts with the strip showing disconnected; a Subscribed or SocketAlive
        // socket event switches it to connected.
        connectionStatusStripSet(R.string.status_disconnected, this.getResources().getColor(R.color.status_disconnected));


    }

    /**
     * Sets up the activity in a fixed order. Views and the Facebook helper are set up first. If
     * there is no usable atcode or HTTP client, the app is restarted before any menu is built.
     * Otherwise the look and menu are applied, cached history is loaded, and the first section is
     * opened from the intent or the current event. Last, any cached context for the build's atcode
     * is applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i("StateMachine", "onCreate MainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            pendingAnnounce = savedInstanceState.getBoolean(PENDING_ANNOUNCE_KEY, false);
            Log.d("facebook", "pendingAnnounce on savedInstanceRestore "
                    + pendingAnnounce);
        }

        myNotificationReceiver = new MyNotificationReceiver();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mActionBar = getSupportActionBar();

        uiHelper = new UiLifecycleHelper(this, facebookCallback);
        uiHelper.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mScreenWidth = metrics.widthPixels;
        String atcode = this.getString(R.string.atcode);

        // Checks the static atcode and the shared HTTP client. If either is missing, for example
        // after the process was recreated without going through startup, the app restarts instead
        // of building screens without data.
        if (AtcodeManager.currentAtcode == null || AtcodeManager.currentAtcode.equals("UNDEFINED") || ApiCalls.mClient == null) {
            restartApp();
            return;
        }

        // Saved under the app-wide "APP" scope, not the per-atcode scope, so startup code can find
        // which atcode was last chosen.
        Utilities.saveStringToSharedPrefs(this,"APP", "ATCODE_SELECTED", AtcodeManager.currentAtcode);
        hideBanner();

        // Shows the action bar, which an earlier error screen may have hidden.
        showAppFrame(mActionBar);

        // Must come before showSection below, because showSection reads mSideMenuHashMap and the
        // default menu labels that this call sets up.
        customizeLookAndFeel(AtcodeManager.currentAtcode);
        HistoryManager.getHistoryFromCache(this, AtcodeManager.currentAtcode);
        Intent intent = getIntent();
        Uri data = intent.getData();
        Log.d("deeplinking", "Main activity uri=" + data);
        String sectionURI = null;
        if ( data != null ){
            sectionURI = data.toString();
        }
        // An extra named sectionURI overrides the data URI. For example, a data URI ending in
        // "live" together with an extra of "agenda" opens the agenda. The extra is removed from
        // the intent so the same intent does not open it again later.
        Bundle extraBundle = getIntent().getExtras();
        if ( extraBundle != null ){
            String sURI = extraBundle.getString("sectionURI");
            if ( sURI != null ){
                sectionURI = sURI;
                getIntent().removeExtra("sectionURI");
            }
        }
        if ( sectionURI != null ){
            Log.d("lifecycle.uri", sectionURI);
            showSection(sectionURI);
        } else {
            // Without a deep link, the atcode's current event string is routed like any other
            // section.
            showSection(AtcodeManager.currentEvent);
        }

        try {
            // Looked up by the atcode resource of this build, while metadataCallback looks up the
            // current atcode; a failure to build the array is logged and ignored.
            if (MetadataManager.atcodeContext.containsKey(atcode)) {
                JSONArray jsonContext = new JSONArray(MetadataManager.atcodeContext.get(atcode));
                changeContext(jsonContext);
            }

        } catch (Exception ex) {
            Log.e("changeContext", "onCreate MainActivity", ex);
        }

    }

    /**
     * Sends a "stats" order over the socket with a JSON payload; onStop, for example, sends
     * {"event":"background","type":"onStop"}. A JSON failure is only printed.
     */
    public void sendStatsToServer(String event, String type){

        JSONObject args = new JSONObject();
        try {
            args.put("event", event);
            args.put("type", type);
            SocketSingleton.getInstance(AtcodeManager.currentAtcode).sendOrder("stats", args.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


	/**
	 * Inflates the full menu and wires up the search view, with this activity as the query
	 * listener. Which of search or filter is visible is decided later, in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Pan mode keeps the focused search field visible above the keyboard without resizing the
		// content.
		getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        
        if ( IsDebugMode() ){
        	MenuItem item = menu.findItem(R.id.show_debug_log);
        	item.setVisible(true);
        }
        SearchManager searchManager =

                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_item_search);
        // Checked for null because a menu resource without the search item would otherwise make
        // the action view lookup throw.
        if ( searchMenuItem != null ){
            SearchView searchView =
                    (SearchView) searchMenuItem.getActionView();

            searchView.setSearchableInfo(

                    searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);

        }




        return super.onCreateOptionsMenu(menu);
	}
    
	
	/**
	 * Reads the debug resource only while debug mode is off, and "1" turns it on; once on, it is
	 * not read again, so a mode enabled through the about screen stays on.
	 */
	protected boolean IsDebugMode(){
		if ( mDebugMode == false ){
			String debug = getString(R.string.debug);
	        mDebugMode = (debug != null && debug.equals("1"));
		}
		return mDebugMode;
	}

    /**
     * The interactive filter has priority over the search widget: only one is forced visible. For
     * example, the live pager with the filter resource true shows the filter, and an attendees
     * list that reports searchImplemented shows search. Returning true uses the adjusted menu;
     * otherwise super decides.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (showInteractiveFilter && getResources().getBoolean(R.bool.show_interactive_filter)) {
            MenuItem item = menu.findItem(R.id.action_interactive_filter);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            item.setVisible(true);

            // The icon shows whether the history is currently filtered, a flag shared statically
            // with the live pager.
            if (ShowVivoPagerFragment.filterPressed == true) {
                item.setIcon(R.drawable.interactive_filter_active);
            } else {
                item.setIcon(R.drawable.interactive_filter);
            }
        }
        else if ( mShowSearchWidget == true ){

            Log.d("search", "enters mShowSearchWidget");
            MenuItem item = menu.findItem(R.id.menu_item_search);
            SearchView searchView =
                    (SearchView) item.getActionView();
            // The query is cleared on every prepare, so the text from a previous screen is not
            // carried into the next one.
            searchView.setQuery("", false);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setVisible(true);
        }

        else {
            return super.onPrepareOptionsMenu(menu);
        }

        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


            // The action bar home/up action should open or close the drawer.
            // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
            // Handle action buttons
        int itemId = item.getItemId();
        // The drawer toggle is checked before this. The handled items return false and any other
        // item returns true.
        if (itemId == R.id.action_show_about) {
            openAboutBox();
            return false;

        } else if (itemId == R.id.show_debug_log) {
            openLog();
            return false;

        } else if (itemId == R.id.action_interactive_filter) {
            Log.d("menu", "filter");
            // The filter only toggles while the live pager is the current fragment. Setting it
            // narrows the history to the tweet and poll events in the list below; passing null
            // restores the full history.
            if (mCurrentFragment != null && mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {
                if (ShowVivoPagerFragment.filterPressed == true) {
                    ShowVivoPagerFragment.filterPressed = false;
                    // The menu is invalidated before the history is filtered, so the icon change
                    // and the new filtered view appear together.
                    invalidateOptionsMenu();
                    ((ShowVivoPagerFragment) mCurrentFragment).filterAndShowHistory(null);
                } else {
                    ShowVivoPagerFragment.filterPressed = true;
                    invalidateOptionsMenu();
                    ((ShowVivoPagerFragment) mCurrentFragment).filterAndShowHistory("sh_tweet_action,poll_sh_results,poll_answered_response,sh_poll,poll_ended,sh_poll2,poll_answered_response2,poll_final_response2");

                }
            }

            return false;


        }
        return true;
    }

    /**
     * Launches the camera only if an activity can handle ACTION_IMAGE_CAPTURE. The photo goes to a
     * file named yyyyMMdd_HHmmss.jpg under an app folder on external storage, and the path is
     * saved in prefs before launch so onActivityResult can find it after the activity is
     * recreated.
     */
    public void camaraOnClick(int requestCode) {


        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableActivities != null && availableActivities.size() > 0) {

            String path = Environment.getExternalStorageDirectory().toString() + "/Iamat/";
            File dir = new File(path);
            // mkdir creates only the last folder, which is enough because the external storage
            // root already exists.
            if (!dir.exists()) {
                dir.mkdir();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File file = new File(dir, timeStamp + ".jpg");
            Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", file.getAbsolutePath());

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            Log.d("camaraOnClick", file.getAbsolutePath());
            startActivityForResult(intent, requestCode);
        }


    }

    /**
     * Overrides the standard title. The plain title is always cleared, and a colored HTML title is
     * set only when the showTitleInActionBar resource is "1". For example, color "#FFFFFF" and
     * title "Agenda" produce <font color="#FFFFFF">Agenda</font>. The title text is inserted into
     * the markup as is.
     */
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle("");
        String color = AtcodeManager.headerFontColor;
        String showTitleInActionBar = this.getString(R.string.showTitleInActionBar);
        if (showTitleInActionBar!=null && showTitleInActionBar.equals("1") && mActionBar!=null)
            mActionBar.setTitle(Html.fromHtml("<font color=\"" + color + "\">" + title + "</font>"));
    }

    /**
     * Passes the tapped row position to selectItem.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            selectItem(position);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // The toggle is null when onCreate returned early to restart the app, so the sync is
            // skipped then.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Locks the activity to portrait after any configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Puts newFragment in the content frame. The menu state is updated first. The first fragment
     * is added without a back stack entry and remembered as mInitialFragment; later ones replace
     * it and are pushed under their tag, which getCurrentFragment relies on. The transaction is
     * not committed while isBeingKilled is true. mCurrentFragment, the title and both analytics
     * page views are updated either way.
     */
    protected void replaceFragment(BaseFragment newFragment, Bundle args, String tag) {
        Log.d("replacefragment", "replace with tag = " + tag);
        setFragmentsState(newFragment);



        // Null args clear any arguments; openVivo therefore passes the pager's own arguments back
        // in so they are kept.
        newFragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        Log.d("backstack", "backstack.count=" + getSupportFragmentManager().getBackStackEntryCount());
        transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out);
        if (newFragment != null) {
            Log.d("replacefragment", "newFragment != null");
            // With no current fragment there is nothing to replace, and an initial screen pushed
            // to the back stack would let back leave an empty frame.
            if (mCurrentFragment == null) {
                transaction.add(R.id.content_frame, newFragment, tag);
                mInitialFragment = newFragment;
                Log.d("replacefragment", "mCurrentFragment=null");
            } else {
                Log.d("replacefragment", "mCurrentFragment!=null");

                Log.d("replacefragment", "mCurrentFragment.getClass()!=newFragment.getClass()");
                transaction.replace(R.id.content_frame, newFragment, tag);
                // The entry name is the fragment tag, so after a back press findFragmentByTag can
                // find the fragment under the new top entry.
                transaction.addToBackStack(tag);

            }
            mCurrentFragment = newFragment;
            
            // Invalidated after mCurrentFragment changes, so the rebuilt menu sees the new screen.
            invalidateOptionsMenu();
            setTitle(mCurrentFragment.getFragmentTitle());
            Log.d("replacefragment", "set mCurrentFragment to " + newFragment.getClass().toString());
        }

        // Committing after onSaveInstanceState throws IllegalStateException. isBeingKilled is set
        // in onPause and onSaveInstanceState and cleared in onResume, so a fragment opened by a
        // late network callback is not committed.
        if ( !isBeingKilled )
            transaction.commit();

        // Page views are sent even when the commit was skipped.
        GoogleAnalyticsManager.sendViewToAnalytics(this, AtcodeManager.currentAtcode, newFragment.getFragmentPageName());
        sendToComScore("mads", newFragment.getFragmentPageName());

    }

    /**
     * Finds the fragment now on top after a back navigation. The top back stack entry's name is
     * the tag given to replaceFragment, so the fragment is looked up by that tag. With an empty
     * back stack the first, non-stacked fragment is returned. For example, home then agenda, then
     * back, leaves a count of 0 and returns home.
     */
    private Fragment getCurrentFragment() {
        FragmentManager m = getSupportFragmentManager();
        Fragment current = null;
        int count = m.getBackStackEntryCount();

        if (count >= 1) {
            String currentFragment = m.getBackStackEntryAt(count - 1).getName();
            Log.d("backstack", "currentFragment.name." + currentFragment);
            current = getSupportFragmentManager().findFragmentByTag(currentFragment);
        } else {
            current = mInitialFragment;
        }
        return current;
    }

    /**
     * Updates the options menu for the fragment about to be shown: the logo icon unless it is a
     * chat conversation, the filter only for the live pager, and search only for fragments that
     * report searchImplemented. Each toggle invalidates the menu.
     */
    protected void setFragmentsState(BaseFragment newFragment) {
        if (newFragment.getClass() != ChatPeopleFragment.class) {
            mActionBar.setLogo(R.drawable.ic_action_nav_ico);
        }

        if (newFragment.getClass() == ShowVivoPagerFragment.class) {
            Log.d("menu", "is vivo");
            showInteractiveFilter();
        } else {
            Log.d("menu", "not vivo");
            hideInteractiveFilter();
        }
        if (newFragment.searchImplemented() ) {

            showSearchWidget();
        } else {

            hideSearchWidget();
        }

    }

    @Override
    public void onBackPressed() {

        Log.d("replacefragment", "onBackPressed");
        FragmentManager fm;
        // While the live pager's history is filtered, back clears the filter instead of leaving
        // the screen.
        if (ShowVivoPagerFragment.filterPressed && mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {
            Log.d("replacefragment", "filter back pressed");

            ShowVivoPagerFragment.filterPressed = false;
            invalidateOptionsMenu();
            ((ShowVivoPagerFragment) mCurrentFragment).filterAndShowHistory(null);

        } else {
            Log.d("replacefragment", "normal back");
            try {
                fm = getSupportFragmentManager();
                // A visible fragment that has its own child back stack consumes back first; only
                // when no child stack has entries does the activity's own back stack pop.
                for (Fragment frag : fm.getFragments()) {
                    if (frag != null && frag.isVisible()) {
                        FragmentManager childFm = frag.getChildFragmentManager();
                        if (childFm.getBackStackEntryCount() > 0) {
                            childFm.popBackStack();
                            return;
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e("onBackPressed", "popBackStack", ex);
            }

            if ( mCurrentFragment != null )
                Log.d("replacefragment", "execute super " + mCurrentFragment.getClass().toString());
            // After the default back handling pops the stack, mCurrentFragment is recomputed from
            // the new top, and the menu state and title are reapplied for it.
            super.onBackPressed();
            Fragment fragmentAfterBackPress = getCurrentFragment();
            // Every fragment on this back stack goes through replaceFragment and is a
            // BaseFragment, so the cast holds.
            mCurrentFragment = (BaseFragment) fragmentAfterBackPress;
            if (mCurrentFragment != null) {
                Log.d("replacefragment", "execute super " + mCurrentFragment.getClass().toString());
                setFragmentsState(mCurrentFragment);
            } else {
                Log.d("replacefragment", "mCurrentFragment=null");
            }
            if (fragmentAfterBackPress != null) {
                String fragmentTitle = ((BaseFragment) fragmentAfterBackPress).getFragmentTitle();
                setTitle(fragmentTitle);
            }
        }

    }


    /**
     * Connection handling is set up before super.onResume, and isBeingKilled is cleared so
     * fragment commits work again. A showing chats list is rebuilt to pick up messages that
     * arrived while paused. The notification receiver, Facebook helper, analytics timer and
     * comScore foreground state are then resumed.
     */
    @Override
    public void onResume() {

        initConnectionManager();

        Log.i("StateMachine", "onResume MainActivity");
        isBeingKilled = false;
        super.onResume();
        if(mCurrentFragment != null && mCurrentFragment.getClass() == ShowChatsListFragment.class)
        {
            refreshFragment();
        }
        // The flag prevents a second registration of the same receiver between this resume and the
        // next pause.
        if (!isCommandReceiverRegistered){
            registerNotificationReceiver();
            isCommandReceiverRegistered = true;
        }

        uiHelper.onResume();

        startGoogleAnayticsRefreshTimer();

        comScore.onEnterForeground();
        Log.d("socket.onResume", "SocketIOState = "+IamatConnectionManager.getSocketIOState());
    }

    /**
     * The Facebook helper gets every result first. Then exactly one branch runs: the first whose
     * code matches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("StateMachine", "onActivityResult MainActivity " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });

        // Twitter and LinkedIn results are recognized by resultCode, the others by requestCode.
        // The Twitter branch reads its extras from data, so that result must carry an intent.
        if (resultCode == TwitterHelper.TWITTER_ACTIVITY_RESULT) {
            Bundle bundle = data.getExtras();
            String authVerifier = bundle.getString("oauth_verifier");
            TwitterHelper.twitterCallback(this, authVerifier, AtcodeManager.currentAtcode, registerSocialCallback);
        } else if (resultCode == LinkedLoginActivity.LINKEDIN_ACTIVITY_RESULT) {
            LinkedInHelper.linkedInCallback(this,data,AtcodeManager.currentAtcode, registerSocialCallback);
        } else if (requestCode == WELLCOME_VIDEO_REQUEST_CODE) {

            // Marks the first run as done for this atcode, then opens the current event.
            // isBeingKilled is cleared here because this result arrives before onResume has run.
            Utilities.saveBooleanToSharedPrefs(this, AtcodeManager.currentAtcode, "isFirstTime", false);
            isBeingKilled = false;
            showSection(AtcodeManager.currentEvent);
        } else if (requestCode == RESULT_FROM_CAMERA) {
            // The path was saved by camaraOnClick. The photo is resized and base64-encoded, and an
            // empty encoding means no upload.
            String filePath = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken");
            if ( filePath != null && !filePath.equals("") ){
                File file = new File(filePath);
                String fileNameScaled = ImageHelper.resizePicture(file);
                String pictureFileBase64 = ImageHelper.getBase64(fileNameScaled);
                if ( !pictureFileBase64.equals("") ){
                    String title = "TITLE";
                    String text = "TEXTO";
                    Toast.makeText(getApplicationContext(), com.ralvirix.baseclient.v4.R.string.sending, Toast.LENGTH_LONG)
                            .show();

                    // The saved path is cleared before the upload starts, so a later result does
                    // not upload the same photo again.
                    Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", "");

                    ApiCalls.uploadMedia(AtcodeManager.currentAtcode, pictureFileBase64, title, text, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                        public void onSuccess(String response) {
                            // The response handler may run off the UI thread, so the toast is
                            // posted to it.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(), com.ralvirix.baseclient.v4.R.string.se_ha_subido_la_foto_exitosamente, Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String responseBody, Throwable error) {
                            super.onFailure(responseBody, error);
                            Log.e("tookPicture", "onFailure 2");
                        }
                    });
                } else {
                    Log.d("tookPicture", "_file openHome");
                }
            }
        } else if (requestCode == RESULT_FROM_PHOTO_ACTION) {
            // A photo action upload needs both the action id and a saved photo path; if either is
            // empty, nothing happens.
            String idPhotoAction = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "idPhotoAction");
            if ( idPhotoAction != null && !idPhotoAction.equals("") ){
                String filePath = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken");
                Log.d("photo_action", "filePath " + filePath);


                if ( filePath != null && !filePath.equals("") ){
                    File file = new File(filePath);
                    Log.d("photo_action", "file " + file.getAbsolutePath());
                    // The rotation is read from the original file before resizing and then applied
                    // to the scaled copy, so the uploaded image keeps its orientation.
                    Matrix matrix = ImageHelper.getMatrixWithRotation(file.getAbsolutePath());
                    String fileNameScaled = ImageHelper.resizePicture(file);
                    ImageHelper.rotate(fileNameScaled, matrix);
                    String pictureFileBase64 = ImageHelper.getBase64(fileNameScaled);
                Log.d("photo_action", "pictureFileBase64 " + pictureFileBase64);
                    if ( !pictureFileBase64.equals("") ){
                        Toast.makeText(getApplicationContext(), com.ralvirix.baseclient.v4.R.string.sending, Toast.LENGTH_LONG)
                                .show();

                        // Both prefs are cleared before posting, so this action and photo are sent
                        // once.
                        Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", "");
                        Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "idPhotoAction", "");

                        ApiCalls.postPhotoAction(AtcodeManager.currentAtcode, pictureFileBase64, idPhotoAction, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        Toast.makeText(getApplicationContext(), com.ralvirix.baseclient.v4.R.string.se_ha_subido_la_foto_exitosamente, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String responseBody, Throwable error) {
                                super.onFailure(responseBody, error);
                                Log.e("post.photo_action.onFailure", "response " + responseBody, error);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs after metadata is fetched. A connection limit shows an error screen and stops.
     * Otherwise it re-registers users the server marks anonymous, registers push, starts the
     * socket, refreshes an outdated atcode, applies context, preloads chat, and syncs Facebook
     * friends. JSON and null-pointer failures are caught around the whole sequence, so a failure
     * skips every step after it.
     */
    AtcodeManager.StringCallback metadataCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(String metadata) {
            Log.i("lifecycle", "callback de metadata on MainActivity "+System.currentTimeMillis());

                Log.d("metadata", "metadata="+metadata);
                try {
                    if (metadata != null) {
                        if ( MetadataManager.limitExceeded ){
                            openMensajeError(getString(R.string.connection_limit));
                        } else {
                            JSONObject jmetadata = new JSONObject(metadata);
                            if (jmetadata.has("user"))
                            {
                                JSONObject user = jmetadata.getJSONObject("user");
                                if (user.has("data"))
                                {
                                    JSONObject data = user.getJSONObject("data");

                                    boolean anonymous = data.optBoolean("anonymous");

                                    // The server reports the user as anonymous while the device is
                                    // not anonymous; registerSocialNet is called with null
                                    // credentials, and registerSocialCallback restarts the socket
                                    // and rebuilds the menu afterwards.
                                    if ( anonymous ){
                                        Log.i("lifecycle", "en main es anonimo after server");
                                        boolean isAnonymous = UserDataManager.isAnonymous(MainActivity.this);
                                        if ( !isAnonymous ) {
                                            UserDataManager.registerSocialNet(null, null, null, getApplicationContext(), registerSocialCallback);
                                            Log.d("register", "registerSocialNet");
                                        }
                                    }
                                }
                            }
                            // Push registration defaults to on when the preference was never
                            // written.
                            boolean allowNotification = Utilities.loadBooleanFromSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "allowPushNotifications", true);


                            if (allowNotification)
                            {
                                GCMUtils.registerGCM(MainActivity.this,AtcodeManager.currentAtcode);
                            }
                        // The socket is started here as well as in the connection callback, so the
                        // first connection does not have to wait for a second connectivity change.
                        if ( AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("") ) {
                            Log.i("StateMachine.MetadataCallback", "SocketSingleton start ");
                            SocketSingleton.getInstance(AtcodeManager.currentAtcode).start("MainActivity");
                        }

                            // An outdated atcode is fetched again with changeToCurrentEvent false,
                            // so the visible section stays while the menu and look update.
                            if (AtcodeManager.atcodeIsOld(MainActivity.this, AtcodeManager.currentAtcode))
                        {
                            getAtcodeFromServer(AtcodeManager.currentAtcode, null, false);
                        }

                        try {
                            if (MetadataManager.atcodeContext.containsKey(AtcodeManager.currentAtcode)) {
                                JSONArray jsonContext = new JSONArray(MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode));
                                changeContext(jsonContext);
                            }
                        } catch (Exception ex) {
                            Log.e("changeContext", "onCreate MainActivity", ex);
                        }

                        // Runs after the socket start, so the chat lists are fetched once
                        // connected.
                        preloadChat();

                        // fetch and post the user's friends when connected to Facebook
                        if(UserDataManager.IsFacebookConnected(MainActivity.this)) {

                            // Friends are fetched only for an open session and only after the
                            // user_friends permission check answers "granted".
                            Session session = Session.getActiveSession();
                            if (session!=null && session.isOpened()) {
                                FacebookHelper.checkPermissions(session, MainActivity.this, "user_friends", new AtcodeManager.StringCallback() {

                                    @Override
                                    public void onFinishRequest(String response) {
                                        Session session = Session.getActiveSession();
                                         if (response.equals("granted")) {
                                            FacebookHelper.getFriends(session, getFriendsCallback);
                                        }

                                    }

                                    @Override
                                    public void onFailureRequest(String failure) {
                                        Log.e("checkPermissions", failure);
                                    }
                                });
                            }
                        }
                        }



                }
            } catch (JSONException e) {
                Log.e("MetadataError", "JsonException", e);
            } catch (NullPointerException e) {
                Log.e("MetadataError", "NullPointerException", e);
            }
        }

        @Override
        public void onFailureRequest(String failure) {
        }

    };
    /**
     * Sends a comScore view event labelled with a single key and value; replaceFragment uses the
     * "mads" key with the page name.
     */
    private void sendToComScore(String paramName, String paramValue) {
        HashMap<String, String> labelDict = new HashMap<String, String>();
        labelDict.put(paramName, paramValue);
        comScore.view(labelDict);
    }

    private void startGoogleAnayticsRefreshTimer() {

        // A new Timer is created on every resume and onPause cancels it. It pings analytics
        // immediately and then every 240000 ms (4 minutes).
        mGoogleAnayticsRefreshTimer = new Timer();
        mGoogleAnayticsRefreshTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not the UI thread, every four minutes
                // while resumed.
                GoogleAnalyticsManager.sendEventToAnalytics(MainActivity.this, AtcodeManager.currentAtcode, "refresh", "ping");

            }
        } , 0, 240000);


    }


    /**
     * isBeingKilled is set before anything else, so from here on replaceFragment skips commits.
     * The timer is cancelled and discarded, and the notification receiver is unregistered so its
     * abortBroadcast no longer takes broadcasts from other receivers. Failures are logged, and the
     * flag is reset regardless.
     */
    @Override
    public void onPause() {
    	Log.i("StateMachine", "onPause MainActivity");
    	debug("Pause");
    	isBeingKilled = true;
        super.onPause();
        uiHelper.onPause();
        mGoogleAnayticsRefreshTimer.cancel();

        if (isCommandReceiverRegistered){
        	try {
        		unregisterReceiver(myNotificationReceiver);
        		Log.d("Notification", "unregister");
        	}
        	catch ( Exception e ){
        		Log.e("onPause", "unregisterReceiver "+e.toString());
        	}
        	isCommandReceiverRegistered = false;
        }

        comScore.onExitForeground();
        
    }

    /**
     * Releases the last connectivity receiver registered by initConnectionManager.
     */
    @Override
    public void onDestroy() {
    	Log.i("StateMachine", "onDestroy MainActivity");
        super.onDestroy();
        uiHelper.onDestroy();
        if (mNetworkReceiver != null)
            unregisterReceiver(mNetworkReceiver);

    }


    /**
     * Reports going to the background and stops the socket for this owner; onRestart starts it
     * again.
     */
    @Override
    protected void onStop() {
    	Log.i("StateMachine", "onStop MainActivity");
    	debug("Stop");
        super.onStop();
        uiHelper.onStop();
        sendStatsToServer("background", "onStop");
        SocketSingleton.getInstance(AtcodeManager.currentAtcode).stop("MainActivity");
    }


    /**
     * Sets socketReceiver as the socket's event handler on each start, so a newly created instance
     * receives the events.
     */
    @Override
    protected void onStart() {
        Log.i("StateMachine", "onStart MainActivity");
    	debug("Start");
        super.onStart();
        sendStatsToServer("background", "onStart");
        SocketSingleton.getInstance(AtcodeManager.currentAtcode).setReceiverHandler(socketReceiver);
    }

    /**
     * Restarts the socket stopped in onStop, reports the return to the foreground, and reloads
     * chat data if the atcode info is still available.
     */
    @Override
    protected void onRestart() {
    	debug("Restart");
        Log.i("StateMachine", "onRestart MainActivity");

        super.onRestart();
        if ( AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("") ) {
            Log.i("StateMachine.onRestart", "SocketSingleton start");
            SocketSingleton.getInstance(AtcodeManager.currentAtcode).start("MainActivity");
        }
        sendStatsToServer("foreground", "restart");
        if (AtcodeManager.getAtcodeInfo(this) != null) {
            preloadChat();

        }

    }

    /**
     * True from onPause or onSaveInstanceState until onResume or a welcome video result. It blocks
     * fragment commits in replaceFragment and the UI work in getAtcodeFromServer's callback.
     */
    private boolean isBeingKilled = false;
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Log.i("StateMachine", "onSaveInstanceState MainActivity");
    	// Set before the bundle is written, so no fragment commit is attempted after the state is
    	// saved.
    	isBeingKilled = true;
        uiHelper.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_ANNOUNCE_KEY, pendingAnnounce);

        // Stores the full section string so the same screen and query can be reopened.
        if ( mSectionName != null ){
            outState.putString(LAST_SECTION, mSectionName);
        }


    }
    
    /**
     * Runs after onCreate has already shown a section, so a saved LAST_SECTION replaces it with
     * the screen the user last had open. Missing atcode info is only logged.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	Log.i("StateMachine", "onRestoreInstanceState MainActivity");
		if ( AtcodeManager.getAtcodeInfo(this) == null ){
			Log.w("onRestoreInstanceState", "onRestoreInstanceState atcodeinfo is null");
    	}
        if ( savedInstanceState.containsKey(LAST_SECTION) ){
            mSectionName = savedInstanceState.getString(LAST_SECTION);
            showSection(mSectionName);
        }

	}
    

    /**
     * Opens the active Facebook session and allows the login UI; the state changes go to
     * facebookCallback.
     */
    private void initFacebook()
    {
        Session.openActiveSession(this, true, facebookCallback);
    }

    /**
     * Detaching and then attaching the same fragment destroys and recreates its view, so it
     * reloads its data without a new back stack entry. Unlike replaceFragment, this commit does
     * not check isBeingKilled.
     */
    protected void refreshFragment() {
        if (mCurrentFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(mCurrentFragment);
            ft.attach(mCurrentFragment);
            ft.commit();
        }
    }
    /**
     * Shows a cancelable progress dialog in the static slot; failures such as a window that is
     * already gone are logged.
     */
    public void showWaitDialog(String message) {

        try {
            mProgressDialog = ProgressDialog.show(this, "", message);
            mProgressDialog.setCancelable(true);
            Log.d("dialog", "show wait dialog");

        } catch (Exception ex) {
            Log.e("MainActivity", "showWaitDialog", ex);
        }
    }

    /**
     * Failures are logged. The reference is kept after dismiss.
     */
    public void dismissWaitDialog() {

        Log.d("dialog", "mProgressDialog " + (mProgressDialog != null));
        try {
            if (mProgressDialog != null) {
                Log.d("dialog", "dismiss wait dialog");
                mProgressDialog.dismiss();
            }
        } catch (Exception ex){
            Log.e("MainActivity","dismissWaitDialog", ex);
        }
    }


    /**
     * Asks the history manager to update from the network. When it succeeds, the live loading
     * dialog is dismissed and a showing live pager reloads. Called from the second connection
     * callback and from the Subscribed and SocketAlive events.
     */
    public void getHistory() {
        Log.d("lifecycle", "getHistory()");
        HistoryManager.getInstance(AtcodeManager.currentAtcode, this).updateHistory("", new HistoryManager.HistoryCallback() {
            @Override
            public void onFinishRequest(JSONArray history) {
                Log.d("lifecycle", "Loaded history from network");
                //should refresh history
                dismissLoadingVivoDialog();

                if (mCurrentFragment != null && mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {

                    mCurrentFragment.refreshFragment();

                }
            }

            @Override
            public void onFailureRequest(String failure) {
            }


        });

    }
    /**
     * Every Facebook session change reaches onSessionStateChange through this callback: from
     * uiHelper, initFacebook and FacebookHelper.connect2Facebook.
     */
    public Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {


            onSessionStateChange(session, state, exception);

        }
    };
    /**
     * The first fragment, added without a back stack entry; getCurrentFragment returns it when the
     * back stack is empty.
     */
    private BaseFragment mInitialFragment = null;
    /**
     * Open states log the user in or refresh the token, then check the friends permission. A
     * closed state logs out of Facebook and, if no Twitter or LinkedIn link remains, logs out
     * fully and restarts; otherwise it shows the login screen. Intermediate states do nothing.
     */
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {

        Log.i("lifecycle.mainactivity","onSessionStateChange");

        if (state.isOpened()) {

            Log.i("lifecycle.mainactivity","state is opened");
            // A token refresh only calls tokenUpdated; login and the profile request happen only
            // for other open states.
            if(state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                Log.d("facebook", "token updated");

                tokenUpdated();
            } else {
                Log.d("facebook", "token not updated");

                UserDataManager.LogInFacebook(getApplicationContext());
                String userData = Utilities.loadStringFromSharedPrefs(this,AtcodeManager.currentAtcode, "userData");
                Log.d("proceso", "userData " + userData);
                // The wait dialog and the profile request are skipped when offline;
                // registerSocialCallback dismisses the dialog once registration finishes.
                if (Utilities.isOnline(this)) {
                    showWaitDialog(getString(R.string.wait));
                    FacebookHelper.makeMeRequest(session,this,registerSocialCallback, AtcodeManager.currentAtcode);
                }

                Log.i("MainActivity", "Logged in...");
            }
            // Checked in both open cases, so a token refresh also resyncs friends if the
            // permission was granted.
            FacebookHelper.checkPermissions(session, this, "user_friends", new AtcodeManager.StringCallback() {

                @Override
                public void onFinishRequest(String response) {
                    Session session = Session.getActiveSession();
                    if (response.equals("granted")) {
                        FacebookHelper.getFriends(session, getFriendsCallback);
                    }

                }

                @Override
                public void onFailureRequest(String failure) {
                    Log.e("checkPermissions", failure);
                }
            });

        } else if (state.isClosed()) {

            Log.i("lifecycle.mainactivity","state is closed");
            UserDataManager.LogOutFacebook(getApplicationContext());
            String userData = UserDataManager.getUserData(getApplicationContext());
            Log.d("lifecicyle", "mainactivity. user data after logout " + userData);
            // Another social link keeps the user signed in, so the login screen is shown instead
            // of a restart.
            if(!UserDataManager.IsTwitterConnected(getApplicationContext()) && !UserDataManager.IsLinkedInConnected(getApplicationContext())) {

                Iamat.getInstance(getApplicationContext()).LogOut(this,"MainActivity");

                MainActivity.this.restartApp();
            } else {
                openBadge();
            }

            Log.i("MainActivity", "Logged out...");
        }


    }


    /**
     * Reads pendingAnnounce after a token refresh and only logs it.
     */
    private void tokenUpdated(){

        if(pendingAnnounce) {
            Log.d("facebook", "a publish was pending");
        }

    }

    /**
     * Requests publish permissions only on an open session. The result comes back through
     * onActivityResult with REAUTH_ACTIVITY_CODE and is passed to uiHelper.
     */
    public void authorizePublish(Session session){

        if (session != null && session.isOpened()){
            Log.d("facebook", "make permissions publish request");
            Session.NewPermissionsRequest reauthRequest =
                    new Session.NewPermissionsRequest(this, FacebookHelper.PUBLISH_PERMISSIONS)
                            .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(reauthRequest);
        }

    }

    /**
     * Requests read permissions only when the session is open in the plain OPENED state, not after
     * a token refresh, and when a cached session can be opened. The request is sent on the session
     * passed in. The SDK's UnsupportedOperationException is caught and logged.
     */
    public void authorizeRead(Session session){

        try {


            if (session != null && session.isOpened()) {
                if (session.isOpened() && session.getState() == SessionState.OPENED) {
                    Log.d("facebook", "make permissions read request");
                    Session session2 = Session.openActiveSessionFromCache(this);

                    if (session2 != null) {
                        Session.NewPermissionsRequest reauthRequest =
                                new Session.NewPermissionsRequest(this, FacebookHelper.READ_PERMISSIONS)
                                        .setRequestCode(REAUTH_ACTIVITY_CODE);
                        session.requestNewReadPermissions(reauthRequest);
                    }
                }
            }
        } catch (UnsupportedOperationException ex) {
            Log.e("facebook", "make permissions read request", ex);

        }
    }


    //Side Menu ---------------------------------------------------------------

    private void setupDrawer() {

        // Looked up again in case this is called before onCreate has set the field.
        if (mDrawerLayout == null)
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A fully transparent scrim leaves the content undimmed while the drawer is open.
        mDrawerLayout.setScrimColor(Color.argb(0,0,0,0));

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout,                    /* DrawerLayout object */
        R.drawable.ic_drawer_w,             /* nav drawer image to replace 'Up' caret */
        R.string.drawer_open,             /* "open drawer" description for accessibility */
        R.string.drawer_close             /* "close drawer" description for accessibility */
        ) {
            // Rebuilding the options menu on close and open keeps the action items in step with
            // the drawer state; opening also sends a "menu open" analytics event.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                GoogleAnalyticsManager.sendEventToAnalytics(MainActivity.this, AtcodeManager.currentAtcode, "menu", "open");
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    /**
     * Reloads the atcode definition. A "403" response or failure shows the update-required dialog.
     * Otherwise, unless the activity is paused, it reschedules the agenda, reapplies the look and
     * menu, optionally opens the current event, calls the caller's callback and dismisses the wait
     * dialog. Other failures show the offline error; a null response does nothing.
     */
    private void getAtcodeFromServer(String atcode, final AtcodeManager.StringCallback stringCallback, final boolean changeToCurrentEvent) {
        Log.i("lifecycle", "get atcode on MainActivity " + System.currentTimeMillis());
        AtcodeManager.updateAtcodeFromServer(getApplicationContext(),atcode, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String response) {
                Log.i("lifecycle", "callback de getatcode on MainActivity "+ System.currentTimeMillis());
                Log.d("getAtcodeFromServer", "response: " + response);
                if (response != null) {
                    if (response.equals("403")) {
                        canNotGoOn(getString(R.string.actualizacion_de_version_title), getString(R.string.actualizacion_de_version_message));
                    } else {
                        // While paused, none of the UI steps below run: not the callback, not the
                        // menu rebuild and not the dialog dismissal.
                        if (MainActivity.this.isBeingKilled)
                            return;

                        Log.d("AgendaNotificationManager", "isThereAgenda " + AtcodeManager.isThereAgenda());
                        if (AtcodeManager.isThereAgenda()) {
                            AgendaSchedulerAsyncTask task = new AgendaSchedulerAsyncTask(MainActivity.this);
                            // AsyncTask.execute takes varargs, so the single agenda list is
                            // wrapped in an array.
                            task.execute(new ArrayList[]{AtcodeManager.getAgenda()});
                        }
                        customizeLookAndFeel(AtcodeManager.currentAtcode);
                        setUpSideMenu();
                        if (changeToCurrentEvent) {
                            showSection(AtcodeManager.currentEvent);
                        }

                        if (stringCallback != null) {
                            stringCallback.onFinishRequest(response);

                        }
                        dismissWaitDialog();
                    }
                }
            }

            @Override
            public void onFailureRequest(String failure) {
                Log.e("getAtcodeDataFromServer", "failure: " + failure);
                if (failure.equals("403")) {
                    canNotGoOn(getString(R.string.actualizacion_de_version_title), getString(R.string.actualizacion_de_version_message));
                }
                else {
                    openMensajeError(getString(R.string.offline_error));
                }
            }
        });

    }

    /**
     * The dialog cannot be cancelled. OK opens the update page for the current atcode in a viewer
     * and finishes; Cancel only finishes. Either way the activity closes.
     */
    protected void canNotGoOn(String title, String message) {
         new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://get.app.example/"+AtcodeManager.currentAtcode)));

                        MainActivity.this.finish();

                    }

                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.this.finish();

                    }


                })
                .setCancelable(false)
                .show();
    }


    private void registerNotificationReceiver(){
    	// The action is the package name plus ".PUSH_ACTION", so only broadcasts addressed to this
    	// app match.
    	String intentAction = getApplicationContext().getPackageName()+"."+MainActivity.NOTIFICATION_ACTION_FILTER;
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(intentAction);
    	// Priority 2 makes this receiver get an ordered broadcast before lower-priority receivers
    	// of the same action.
    	filter.setPriority(2);
    	
    	registerReceiver(myNotificationReceiver, filter);
    	Log.d("Notification", "register "+intentAction);
    }
    
    /**
     * While registered between onResume and onPause, it shows the broadcast's message extra as a
     * short toast and aborts the ordered broadcast, so lower-priority receivers do not get it.
     */
    protected class MyNotificationReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.d("Notification", "MyNotificationReceiver.onReceive");
    		if ( intent.hasExtra("message")){
    			String message = intent.getStringExtra("message");
    			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    		}
    		abortBroadcast();
    	}
    }
    
    
    /**
     * Stores a history command and shows it. If another screen is showing, the live pager opens at
     * its default position. If the live pager is showing, it is updated in place with the previous
     * index of the same element, and any active filter is cleared. Any failure, including a null
     * current fragment, is logged.
     */
    private void executeVivo(JSONObject commandReceived) {

        try {

            Log.d("executeVivo", "received " + commandReceived.toString());
            int previousIndexOfSameHistoryElement = HistoryManager.addElementToHistory(this, commandReceived, AtcodeManager.currentAtcode);
            if (mCurrentFragment.getClass() != ShowVivoPagerFragment.class) {
                openVivo(null);
            }
            else
            {
                // Looked up by tag because mCurrentFragment's class is known but the pager is
                // found again in the fragment manager.
                ShowVivoPagerFragment vivoFragment = (ShowVivoPagerFragment) getSupportFragmentManager().findFragmentByTag(ShowVivoPagerFragment.TAG);
                if (vivoFragment != null) {
                    ShowVivoPagerFragment.filterPressed = false;
                    invalidateOptionsMenu();
                    vivoFragment.updateVivoPager(commandReceived, previousIndexOfSameHistoryElement, null);
                }
            }

        }
        catch (Exception ex){
            Log.e("executeVivo", "error", ex);
        }
    }



    /**
     * Reads args.ranking.me from a final poll response. The points are stored per atcode. The
     * position is kept only when non-empty and not negative: "3" is stored, "-1" is ignored, and a
     * non-numeric string throws from parseInt.
     */
    private void processPoll2Ranking(JSONObject jsonInfo) throws JSONException {
        Log.d("ShowPoll2Ranking", "jsonInfo " + jsonInfo);
        if (jsonInfo.getJSONObject("args").has("ranking")) {
            JSONObject mePoints = jsonInfo.getJSONObject("args").getJSONObject("ranking").getJSONObject("me");
            String points = mePoints.optString("points");
            UserDataManager.setUserPoints(this, AtcodeManager.currentAtcode, points);

            String position = mePoints.optString("position");
            if (position != null && !position.equals("") && Integer.parseInt(position)>=0) {
                UserDataManager.userRankingPos = position;
            }
        }

    }

    /**
     * Socket events arrive here as JSON text, off the UI thread. Some events are handled here
     * before dispatch: connection errors, poll ranking, poll debug lines, and photo action media
     * merges into cached history. Every event is then posted to the UI thread, to executeVivo for
     * history events and to executeNonHistoryComand otherwise.
     */
    protected SocketSingleton.SocketEventReceiverHandler socketReceiver = new SocketSingleton.SocketEventReceiverHandler() {
        @Override
        public void onReceive(final String datapassed) {

            try {

                final JSONObject jsonInfo = new JSONObject(new JSONTokener(datapassed));
                final String eventName = jsonInfo.getString("event");
                Log.d("test_socket.receiver", "test_socket=" + eventName+" "+System.currentTimeMillis());
                MainActivity.logDebug("event received " + eventName);
                // The event name is matched with this exact spelling. The dialog must run on the
                // UI thread.
                if ( eventName.equals("conection_error")){
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showConnectionErrorDialog();
                        }
                    });
                }
                if (eventName.equals("poll_final_response2")) {

                    MainActivity.this.processPoll2Ranking(jsonInfo);
                }

                // Poll events are written to the debug log with their poll id.
                if (eventName.equals("sh_poll2") || eventName.equals("poll_answered_response2") || eventName.equals("poll_final_response2")) {

                    MainActivity.this.debug(eventName + " " + jsonInfo.getJSONObject("args").getString("id"));

                }
                if(eventName.equalsIgnoreCase("sh_photo_action_update")){

                    try {

                        JSONObject args = jsonInfo.optJSONObject("args");
                        if (args != null) {
                            String photoActionId = args.optString("_id");
                            JSONArray mediaReceived = args.optJSONArray("media");
                            if (mediaReceived != null){
                                JSONArray history = HistoryManager.getHistoryFromCache(MainActivity.this, AtcodeManager.currentAtcode);
                                // The history is walked from newest to oldest, and every
                                // sh_photo_action whose data.actionId equals args._id is updated,
                                // not only the first match.
                                for (int i = history.length() - 1; i>=0; i-- ){
                                    JSONObject historyElement = history.getJSONObject(i);
                                    if ( historyElement.getString("event").equalsIgnoreCase("sh_photo_action") ){

                                        JSONObject jsonData = historyElement.optJSONObject("data");

                                        JSONArray media = jsonData.optJSONArray("media");
                                        if ( media == null ){
                                            media = new JSONArray();
                                        }
                                        String historyPhotoActionId = jsonData.optString("actionId");

                                        if (historyPhotoActionId.equals(photoActionId)) {
                                            // received media first, then the media already stored
                                            JSONArray newMedias = new JSONArray();
                                            int j;
                                            for (j = 0; j < mediaReceived.length(); j++) {
                                                newMedias.put(mediaReceived.getJSONObject(j));
                                            }
                                            for (j = 0; j < media.length(); j++) {
                                                newMedias.put(media.getJSONObject(j));
                                            }
                                            jsonData.put("media", newMedias);
                                            historyElement.put("data", jsonData);
                                            // Written back at the same index so the element keeps
                                            // its place in the cached history.
                                            HistoryManager.putElementInHistory(MainActivity.this, AtcodeManager.currentAtcode, i, historyElement);
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        Log.e("MyCommandReceiver.onReceive", "photo_action_update", ex);
                    }

                }
                // Fragment and view changes must run on the UI thread; the non-history path
                // receives the raw text and parses it again.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        if(HistoryManager.isHistoryEvent(eventName)) {
                            executeVivo(jsonInfo);
                        }
                        else {
                            MainActivity.this.executeNonHistoryComand(datapassed);
                        }

                    }
                });

            } catch (JSONException e1) {
                Log.e("testeo broadcast", "Excepcion en JSON al recibir comando", e1);
            }
        }

    };

    /**
     * The dialog cannot be dismissed with back. OK retries the metadata fetch, by tag or by atcode
     * as at startup, which goes through metadataCallback and starts the socket again; Cancel
     * leaves things as they are.
     */
    public void showConnectionErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {


                Log.i("lifecycle", "get metadata on connection error de MainActivity "+System.currentTimeMillis());
                String atcodeTag = getString(R.string.atcode_tag);
                if (atcodeTag!=null && !atcodeTag.equals(""))
                {
                    MetadataManager.getAndParseMetadataByTag(MainActivity.this.getApplicationContext(), atcodeTag, metadataCallback);
                }
                else
                {
                MetadataManager.getAndParseMetadataByAtcodes(MainActivity.this.getApplicationContext(), AtcodeManager.currentAtcode, metadataCallback);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(R.string.se_perdio_la_conexion_socket);

        AlertDialog dialog = builder.create();
        dialog.show();
        Log.d("test_socket", "show dialog");

    }

    /**
     * status is a string resource id and color a resolved color value. The connected status stays
     * 2000 ms and then slides up and hides; every other status slides in and stays visible.
     */
    private void connectionStatusStripSet(int status, int color){
        final TextView tvStrip = (TextView)findViewById(R.id.connection_status);
        tvStrip.setText(status);
        tvStrip.setBackgroundColor(color);
        if ( status == R.string.status_connected ){
            Handler hnd = new Handler();
            hnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_notification_bar);
                    tvStrip.setAnimation(slide);
                    tvStrip.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            Log.d("IamatConnectionManager", "show strip");
            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_notification_bar);
            tvStrip.setAnimation(slide);
            tvStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles socket events that are not stored in history. Connection state events update the
     * strip, the socket state (1 online, 0 offline, 2 connecting) and the menu; Subscribed also
     * starts clock sync and loads history. Other events form an if/else chain, where
     * sync_time_response is handled alone and the rest cover chat, sections, media, feeds and
     * context.
     */
    protected void executeNonHistoryComand(String datapassed)
    {
        try {

            JSONObject jsonInfo = new JSONObject(new JSONTokener(datapassed));
            String eventName = jsonInfo.optString("event");
            Log.d("executeNonHistoryCommand", ""+eventName);
            if(eventName.equals("Subscribed")) {
                connectionStatusStripSet(R.string.status_connected, this.getResources().getColor(R.color.status_connected));
                Log.d("IamatConnectionManager", "received Subscribed");
                Log.d("synctime", "llama a synctime "+new Date().getTime());

                // A sync order is sent at once and again after 20000 ms, and each send records its
                // time for the matching sync_time_response.
                AtcodeMultitone.getInstance(AtcodeManager.currentAtcode).Sync(this);
                setSyncTimeSent(this);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.d("lifecycle", "order synctime " + System.currentTimeMillis());
                        Log.d("synctime", "time sent " + System.currentTimeMillis());
                        AtcodeMultitone.getInstance(AtcodeManager.currentAtcode).Sync(MainActivity.this);
                        setSyncTimeSent(MainActivity.this);
                    }
                }, 20000);

                // 1 = online
                IamatConnectionManager.setSocketIOState(1);
                getHistory();
                supportInvalidateOptionsMenu();
            }

            if(eventName.equals("SocketAlive")) {
                connectionStatusStripSet(R.string.status_connected, this.getResources().getColor(R.color.status_connected));
                Log.d("IamatConnectionManager", "received SocketAlive");
                IamatConnectionManager.setSocketIOState(1);
                getHistory();

            }
            if(eventName.equals("SocketDisconnected")) {
                connectionStatusStripSet(R.string.status_disconnected, this.getResources().getColor(R.color.status_disconnected));
                Log.d("socket", "received SocketDisconnected");


                // 0 = offline
                IamatConnectionManager.setSocketIOState(0);
                supportInvalidateOptionsMenu();


            }
            if( eventName.equals("SocketConnecting") || eventName.equals("SocketReconnect") || eventName.equals("SocketRetrying")) {

                connectionStatusStripSet(R.string.status_connecting, this.getResources().getColor(R.color.status_connecting));
                Log.d("socket", "received ZOMBIE");
                // 2 = zombie
                IamatConnectionManager.setSocketIOState(2);
                supportInvalidateOptionsMenu();

            }

            // Half the round trip is taken as the one-way delay. For example, sent 1000, received
            // 1400 and server timestamp 5200 give a delay of (1400-1000)/2 = 200 and an offset of
            // 5200-(1400-200) = 4000. The offset is only logged.
            if (eventName.equals("sync_time_response")) {

                JSONObject args = jsonInfo.optJSONObject("args");
                long timeSent = getSyncTimeSent(this);
                long timeReceived = args.optLong("timeReceived");
                long msgDelay = (timeReceived - timeSent) / 2;
                long serverTime = args.optLong("timestamp");
                long offset = serverTime - (timeReceived - msgDelay);
                Log.d("synctime", "timeSent "+timeSent);
                Log.d("synctime", "timeReceived "+timeReceived);
                Log.d("synctime", "serverTime "+serverTime);
                Log.d("synctime", "msgDelay "+msgDelay);
                Log.d("synctime", "offset "+offset);



                Log.d("synctime", "entro a sync_response = "+offset/1000 + " args="+args.toString());

            } else {


                // The sender is added to the unread list at most once. A showing chats list is
                // rebuilt. A message from the open conversation's user, or one sent by this user,
                // is passed to the chat screen; otherwise the sender's name is looked up for a
                // toast.
                if (eventName.equals("chat_message")) {


                    JSONObject args = jsonInfo.optJSONObject("args");

                    Log.d("chat", "chat = " + args.toString());

                    String whois = args.optString("from");
                    if ( !ChatManager.unreadMessagesUserList.contains(whois) ) {
                        ChatManager.unreadMessagesUserList.add(whois);
                    }


                    if (mCurrentFragment.getClass()==ShowChatsListFragment.class)
                    {
                        refreshFragment();
                    }

                    // The first check is on the exact class, so the cast to the chat screen only
                    // happens when that screen is showing.
                    if (mCurrentFragment.getClass()==ChatPeopleFragment.class && (whois.equals(((ChatPeopleFragment)mCurrentFragment).mUserId)||(args.getString("from").equals(UserDataManager.userID))))
                    {
                        ((ChatPeopleFragment)mCurrentFragment).messageReceived(args);
                    }
                    else
                    {

                        // The callback may run off the UI thread, so the menu redraw and toast are
                        // posted to it.
                        ChatManager.getAttendeeUserName(this, whois, new ChatManager.AttendeesCallback() {
                            @Override
                            public void onAtendees(final String response) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if ( mSideMenuAdapter != null )
                                            mSideMenuAdapter.notifyDataSetChanged();
                                        Toast.makeText(MainActivity.this, "Nuevo mensaje de usuario " + response,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });


                            }
                        });

                    }
                }
                // Server-driven navigation: the section string goes through the same router as
                // menu taps; an empty section is ignored.
                if (eventName.equals("sh_section")) {

                    JSONObject args = jsonInfo.getJSONObject("args");

                    String sectionName = args.optString("section");

                    if (!sectionName.equals("")) {
                        showSection(sectionName);
                    }



                }

                // Shows the server's text in the feedback dialog without replacing the current
                // screen.
                if (eventName.equals("sh_user_text")) {

                    JSONObject args = jsonInfo.getJSONObject("args");

                    String msg = args.getString("msg");


                    openFeedbackDialog(msg);

                }
                else
                if (eventName.equals("update_media")) {

                    // Drops the media from the in-memory map and its "media_<id>" prefs entry (id
                    // "42" clears "media_42"), then reloads the current screen so it fetches the
                    // media again.
                    JSONObject args = jsonInfo.getJSONObject("args");
                    Log.d("mediacheck", args.toString());
                    AtcodeManager.medias.remove(args.getString("id"));
                    Utilities.saveStringToSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "media_" + args.getString("id"), null);
                    if (mCurrentFragment != null) {
                        mCurrentFragment.refreshFragment();
                    }

                } else

                {

                    // Reloads the atcode definition without changing the visible section.
                    if (eventName.equals("refresh_atcode")) {
                        getAtcodeFromServer(AtcodeManager.currentAtcode, null, false);

                    }

                    JSONObject feed = jsonInfo.optJSONObject("args");
                    if (eventName.equals("update_feed") && feed != null && feed.has("facebook")) {
                        // The Facebook section reads the feed's posts from prefs.
                        Utilities.saveFeedsToShared(this, AtcodeManager.currentAtcode, "update_feed_facebook", feed.getJSONArray("facebook"));
                    }

                    // args must be a JSON array here; getJSONArray throws otherwise, and the
                    // exception is printed.
                    if (eventName.equals("change_context")) {
                        changeContext(jsonInfo.getJSONArray("args"));
                    }

                    if (eventName.equals("poll_answered2_emit")) {
                        JSONObject args = jsonInfo.getJSONObject("args");
                        debug("Vote Emited " + args.getString("id"));
                    }
                    if (eventName.equals("poll_answered2_error")) {
                        debug("Vote Error ");
                    }

                    // Shows the connected friend's name and avatar in the friend banner.
                    if (eventName.equals("sh_friend_connected")) {

                        JSONObject args = jsonInfo.optJSONObject("args");
                        Log.d("args", args + "");
                        showFriendConnected(args);
                    }

                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }


    /**
     * Does nothing when the layout has no friend banner. The name is set at once, but the banner
     * is shown only once the avatar bitmap arrives: it slides in and hides again after 4000 ms.
     * Tapping it opens the ranking section.
     */
    protected void showFriendConnected(JSONObject friend) {
        final View showFriendConnected = findViewById(R.id.show_friend_connected);
        if ( showFriendConnected != null ) {
            showFriendConnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.showSection("ranking");
                }
            });
            String photoUrl = friend.optString("photo_url");
            final ImageView friendAvatar = (ImageView)showFriendConnected.findViewById(R.id.friend_connected_avatar);
            final TextView friendName = (TextView)showFriendConnected.findViewById(R.id.friend_connected_name);

            friendName.setText(friend.optString("name"));

            ImageHelper.getImage(this, photoUrl, new AtcodeManager.BitmapCallback() {
                @Override
                public void onFinishRequest(Bitmap bitmap) {
                    Log.d("bitmap", "onBitmapLoaded");
                    friendAvatar.setImageBitmap(bitmap);

                    Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show_friend);

                    showFriendConnected.setVisibility(View.VISIBLE);
                    showFriendConnected.setAnimation(slideDown);
                    Handler hnd = new Handler();
                    hnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_show_friend);
                            showFriendConnected.setAnimation(slideUp);
                            showFriendConnected.setVisibility(View.GONE);
                        }
                    }, 4000);
                }
            });
        }

    }


    /**
     * Opens the feedback screen with the question in "msg". The title comes from
     * sections.userFeedback.title, else the default menu label for userFeedback, else
     * "[FEEDBACK]".
     */
    private void openFeedback(String msg) {
        ShowFeedbackFragment feedbackFragment = new ShowFeedbackFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        replaceFragment(feedbackFragment, args, feedbackFragment.getFragmentTag());

        String def = "[FEEDBACK]";

        if (Utilities.mDefaultSideMenu.containsKey("userFeedback")) {
            def = Utilities.mDefaultSideMenu.get("userFeedback");
        }

        String title = getSectionTitle("userFeedback", def);
        setTitle(title);

    }
    
    /**
     * Hook for atcode context arrays from onCreate, metadataCallback and change_context events;
     * here it only logs, and a subclass can override it to act on them.
     */
    protected void changeContext(JSONArray jsonInfo)
    {
    	Log.d("changeContext","MainActivity");

    }

    /** The live pager tells the atcode it shows once attached; it goes to the debug log. */
    public void onFragmentAttached(String fragmentPage) {
        logDebug("attached " + fragmentPage);
    }

    /**
     * The log screen gets the shared static list, so entries logged while it is open appear when
     * debug() refreshes it.
     */
    protected void openLog() {
        ShowLogFragment logFragment = new ShowLogFragment(logMessages);
        replaceFragment(logFragment, null, logFragment.getFragmentTag());
        setTitle("LOG");
    }



    /**
     * Returns sections[sectionName].title from the atcode info, or def when any level is missing
     * or unreadable. For example, with sections {"agenda":{"title":"Program"}},
     * getSectionTitle("agenda","[AGENDA]") returns "Program" and getSectionTitle("map","[MAP]")
     * returns "[MAP]".
     */
    protected String getSectionTitle(String sectionName, String def) {
        String ret = def;
        try {
            JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this);
            if (atcodeInfo.has("sections")) {
                JSONObject sections = atcodeInfo.getJSONObject("sections");
                if (sections.has(sectionName)) {
                    JSONObject section = sections.getJSONObject(sectionName);
                    if (section.has("title")) {
                        ret = section.getString("title");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("getSectionTitle",e.getMessage());
        }
        return ret;

    }

    /**
     * The flag is static and the menu is invalidated, so onPrepareOptionsMenu shows the filter on
     * the next pass.
     */
    private void showInteractiveFilter() {
        showInteractiveFilter = true;
        supportInvalidateOptionsMenu();
    }

    private void hideInteractiveFilter() {
        showInteractiveFilter = false;
        supportInvalidateOptionsMenu();

    }

    /**
     * Sets the instance flag that onPrepareOptionsMenu reads and rebuilds the menu.
     */
    private void showSearchWidget() {
        Log.d("search", "showInteractiveFilter");
        mShowSearchWidget = true;
        supportInvalidateOptionsMenu();
    }

    private void hideSearchWidget() {
        Log.d("search", "hideInteractiveFilter");
        mShowSearchWidget = false;
        supportInvalidateOptionsMenu();

    }


    /**
     * Filters the attendees list or people grid live as the user types and consumes the event. For
     * other screens it returns false, so the SearchView handles the text itself.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("search", "text changed to: " + newText);
        if ( mCurrentFragment != null && mCurrentFragment.getClass() == ShowAttendeesListFragment.class ){
            ShowAttendeesListFragment fragment = (ShowAttendeesListFragment) mCurrentFragment;
            AttendeesListViewAdapter adapter = fragment.mAttendeesListAdapter;
            if ( adapter != null ){
                adapter.filter(newText);
            }
            // Returns true even when the adapter is not created yet; the text is then not applied
            // to any list.
            return true;
        } else if ( mCurrentFragment != null && mCurrentFragment.getClass() == ShowPeopleGridFragment.class ){
            ShowPeopleGridFragment fragment = (ShowPeopleGridFragment) mCurrentFragment;
            PeopleImageGridAdapter adapter = fragment.mImageGridAdapter;
            if ( adapter != null ){
                adapter.filter(newText);
            }
            return true;
        }
        return false;
    }

    /**
     * Recipe screens turn the query into a deep link, such as "recipes?menu=m1&search=soup", which
     * showSection routes to openRecetasSearch. A YouTube list builds its own search link. Only the
     * recipe cases return true.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("search", "submit: " + query);
        if ( mCurrentFragment != null && mCurrentFragment.getClass() == ShowFragmentSeccionRecetas.class ){
            Log.d("search", "call search recetas=" + query);
            String menu = ((ShowFragmentSeccionRecetas)mCurrentFragment).getMenu();
            // The query is placed into the link without encoding, and showSection parses it back
            // out as the search parameter.
            showSection("recipes?menu="+menu+"&search="+query);


            return true;
        } else if ( mCurrentFragment != null && mCurrentFragment.getClass() == ShowFragmentRecetasPager.class ){
            Log.d("search", "call search recetas=" + query);
            String menu = ((ShowFragmentRecetasPager)mCurrentFragment).getMenu();
            showSection("recipes?menu="+menu+"&search="+query);

            return true;
        }
        if ( mCurrentFragment != null && mCurrentFragment.getClass() == ShowYoutubeListFragment.class ){
            String searchDeepLink = mCurrentFragment.getSearchDeeplink(query);
            showSection(searchDeepLink);
        }
        return false;
    }


    /**
     * Uses the native share dialog when the Facebook app supports it, else the web feed dialog for
     * an open session, else starts a Facebook connect. Empty strings are left out of the post, but
     * each argument must be non-null, since equals is called on it.
     */
    public void FacebookShareUrl(String url, String imageUrl, String caption){
        if(FacebookDialog.canPresentShareDialog(getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            // Publish the post using the Share Dialog
            FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this);
            if(!url.equals("")) {
                builder.setLink(url);
            }
            if(!imageUrl.equals("")) {
                builder.setPicture(imageUrl);
            }
            if(!caption.equals("")) {
                builder.setCaption(caption);
            }
            FacebookDialog shareDialog = builder.build();
            // The pending call is tracked by uiHelper so its result is matched in
            // onActivityResult.
            uiHelper.trackPendingDialogCall(shareDialog.present());
        }

        else if (Session.getActiveSession().isOpened()){
            publishFeedDialog(url, imageUrl, caption);


        } else  {

            FacebookHelper.connect2Facebook(this, facebookCallback);

        }

    }


    /**
     * Only non-empty values are added to the feed parameters; the completion result is ignored.
     */
    private void publishFeedDialog(String url, String imageUrl, String caption) {
        Bundle params = new Bundle();

        if(!url.equals("")) {
            params.putString("link", url);
        }

        if(!imageUrl.equals("")) {
            params.putString("picture", imageUrl);
        }

        if(!caption.equals("")) {
            params.putString("caption", caption);
        }


        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {

                    }

                })
                .build();
        feedDialog.show();
    }


    /**
     * Called in onCreate so the banner area starts hidden.
     */
    private void hideBanner() {
        WebView wv = (WebView) findViewById(R.id.web_view_ad);
        wv.setVisibility(View.GONE);
    }

    private void showBanner() throws UnsupportedEncodingException {
        final WebView wv = (WebView) findViewById(R.id.web_view_ad);
        // An alpha of 1 out of 255 makes the web view background almost fully transparent.
        wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
        wv.getSettings().setJavaScriptEnabled(true);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wv.setLayoutParams(rllp);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Banner taps open in an external viewer, and returning true stops the web view
                // from loading the link itself.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                // hide the banner again after five seconds
                CountDownTimer dt = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        hideBanner();
                    }
                };
                dt.start();
            }
        });
        // The user agent is URL-encoded because it is sent as the ua query parameter; tablets and
        // phones request different ad spaces.
        String UAWeb = URLEncoder.encode(ApiCalls.UserAgent, "utf-8");
        if (Utilities.isTablet(this)) {
            wv.setVisibility(View.VISIBLE);
            Log.d("ADS", "showSmallBanner");
            showSmallBanner(wv, "http://ads.e-planning.net/eb/4/YOUR_SITE_ID/YOUR_TABLET_SPACE_ID?o=f&rnd=$RANDOM&th=YOUR_TH_ID&ma=1&nru=1&ua=" + UAWeb);
        } else {
            wv.setVisibility(View.VISIBLE);
            Log.d("ADS", "showSmallBanner");
            showSmallBanner(wv, "http://ads.e-planning.net/eb/4/YOUR_SITE_ID/YOUR_PHONE_SPACE_ID?o=f&rnd=$RANDOM&th=YOUR_TH_ID&ma=1&nru=1&ua=" + UAWeb);
        }
    }

    /**
     * Reads the ad XML. With no AdURL the web view hides. Otherwise it shows the image wrapped in
     * a link to ClickThroughURL and fires a request to ClickTrackURL, ignoring the response.
     */
    private void showSmallBanner(final WebView wv, String url) {
        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    Log.d("ADS", "showSmallBanner onSuccess");
                    Document doc = getDomElement(response);
                    if (doc != null) {
                        NodeList picURL = doc.getElementsByTagName("AdURL");
                        NodeList linkURL = doc.getElementsByTagName("ClickThroughURL");
                        if (picURL.getLength() < 1) {
                            Log.d("ADS", "No hay publicidades");
                            wv.setVisibility(View.GONE);
                        } else {
                            // The template's link and image words are replaced in that order with
                            // the click-through and picture URLs.
                            String urlText = "<a href=\"link\"><img src=\"image\"></a>";
                            urlText = urlText.replace("link", linkURL.item(0).getTextContent())
                                    .replace("image", picURL.item(0).getTextContent());
                            wv.loadDataWithBaseURL(null, urlText, "text/html", "utf-8", "");
                            NodeList trackURL = doc.getElementsByTagName("ClickTrackURL");
                            ApiCalls.getExternalUrl(trackURL.item(0).getTextContent(),
                                    new AsyncHttpClientIamat.RequestParams(),
                                    new AsyncHttpClientIamat.AsyncHttpResponseHandler());
                            Log.d("ADS ClickTrackURL", trackURL.item(0).getTextContent());
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses XML text into a DOM document, returning null when parsing fails; showSmallBanner
     * checks for null.
     */
    public Document getDomElement(String xml) {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not process DOCTYPE declarations or expand entities from the ad server response
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parsers without the disallow-doctype feature instead get entity expansion turned
            // off.
            dbf.setExpandEntityReferences(false);
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            document = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
        }
        return document;
    }


    //Open Fragment -----------------------------------------------------------
    private void openPeople(String title)
    {
        // The people grid takes the action bar; the "menu" flag is set to true and "args" is left
        // null.
        ShowPeopleGridFragment peopleFragment = new ShowPeopleGridFragment(mActionBar);
        peopleFragment.setFragmentTitle(title);
        Bundle args = new Bundle();
        args.putString("args", null);
        args.putBoolean("menu", true);
        replaceFragment(peopleFragment, args, peopleFragment.getFragmentTag());
    }

    /**
     * Looks the person up by id in the atcode data; an unknown id only shows a toast.
     */
    private void openPeopleUser(String userid) {
        try {
            JSONObject jsonObject = AtcodeManager.findPersona(this, userid);
            if (jsonObject == null) {
                Toast.makeText(this, "No people with that ID", Toast.LENGTH_LONG).show();
            } else {
                ShowPersonFragment personFragment = new ShowPersonFragment();
                Bundle args = new Bundle();
                args.putString("person", jsonObject.toString());
                replaceFragment(personFragment, args, personFragment.getFragmentTag());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	
    }

    /**
     * The title comes from sections.attendees.title, falling back to a fixed label.
     */
    private void openAttendees() {
        ShowAttendeesListFragment attendeesFragment = new ShowAttendeesListFragment();
        attendeesFragment.setFragmentTitle(getSectionTitle("attendees", "Asistentes_"));
        Bundle args = new Bundle();
        args.putString("args", null);
        args.putBoolean("menu", true);
        replaceFragment(attendeesFragment, args, attendeesFragment.getFragmentTag());

    }



    /**
     * Opens an attendee from the chat manager's attendees map. An unknown id only shows a toast.
     */
    private void openAttendeesUser(String userid) {

            Log.d("section","userid="+userid);

				ShowPersonFragment personFragment = new ShowPersonFragment();
				Bundle args = new Bundle();
				JSONObject jAttendee = ChatManager.attendeesHashMap.get(userid);
                Log.d("section","useridjson="+jAttendee);
		        if (jAttendee == null) {
		            Toast.makeText(this, "No attendee with that ID", Toast.LENGTH_LONG).show();
		        } else {
			        // optJSONObject returns the attendee's own data object, so the chat and userID
			        // keys are added to the cached attendee as well as to the bundle.
			        JSONObject jsonObject = jAttendee.optJSONObject("data");
                    try {
                        jsonObject.put("chat", true);
                        jsonObject.put("userID", userid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

			        args.putString("person", jsonObject.toString());

			        replaceFragment(personFragment, args, personFragment.getFragmentTag());
		        }

    }
    
    private void openChat(String title) {
        ShowChatsListFragment chatsFragment = new ShowChatsListFragment();
        chatsFragment.setFragmentTitle(title);
        Bundle args = new Bundle();
        replaceFragment(chatsFragment, args, chatsFragment.getFragmentTag());
    }

    /**
     * Anonymous users cannot chat and get a toast instead; others open the conversation with the
     * user id under "_id".
     */
    private void openChatUser(String userid) {
        if (!UserDataManager.isAnonymous(this)) {
            Log.d("lifecycle.chat","not anonymous");
            ChatPeopleFragment chatPeopleFragment = new ChatPeopleFragment();
            Bundle args = new Bundle();
            args.putString("_id", userid);
            replaceFragment(new ChatPeopleFragment(), args, (chatPeopleFragment).getFragmentTag());
        } else {
            Log.d("lifecycle.chat","anonymous!");
            Toast.makeText(this, getString(R.string.anonymous_chat_message), Toast.LENGTH_LONG).show();
        }
    }

    
    /**
     * Opens the video list with the given title and no arguments.
     */
    private void openVideoList(String title) {
        ShowVideoListFragment videosFragment = new ShowVideoListFragment();
        videosFragment.setFragmentTitle(title);
        replaceFragment(videosFragment, null, videosFragment.getFragmentTag());
    }

    /**
     * Opens the welcome video list with no title or arguments.
     */
    private void openWellcomeVideoList() {
        ShowWelcomeVideoListFragment videosFragment = new ShowWelcomeVideoListFragment();
        replaceFragment(videosFragment, null, videosFragment.getFragmentTag());
    }


    /** The history events that the live pager has pages for. */
    protected static final String[] VIVO_EVENTS = {"sh_img", "sh_html", "sh_featured_item", "sh_tweet_action",
            "sh_poll2", "poll_answered_response2", "poll_final_response2", "sh_ranking", "sh_winners", "sh_media",
            "sh_card", "sh_card_player", "sh_card_team", "sh_card_substitution", "sh_card_fans", "sh_card_match",
            "sh_text_command", "sh_photo_action", "sh_ad_img_link", "sh_ad_img_store"};

    /**
     * Opens the live pager at historyID, or at its default position when null, limited to
     * VIVO_EVENTS. Video, image and SMS vote callbacks go to this activity. The title is set after
     * replaceFragment because replaceFragment read the title before it was assigned.
     */
    protected void openVivo(String historyID) {
        ShowVivoPagerFragment vivoPagerFragment = ShowVivoPagerFragment.newInstance(historyID,
                AtcodeManager.currentAtcode, null, false, false, VIVO_EVENTS);
        vivoPagerFragment.setOnVideoPlayListener(this);
        vivoPagerFragment.setOnImageClickListener(this);
        vivoPagerFragment.setOnVoteSMSListener(this);
        // The pager's own arguments, built by newInstance, are passed back in because
        // replaceFragment calls setArguments with whatever it is given.
        replaceFragment(vivoPagerFragment, vivoPagerFragment.getArguments(), vivoPagerFragment.getFragmentTag());
        String def = "[VIVO]";
        if (Utilities.mDefaultSideMenu.containsKey("live")) {
            def = Utilities.mDefaultSideMenu.get("live");
        }
        String title = getSectionTitle("live", def);
        vivoPagerFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /** A video page of the live pager plays as the videos section plays one. */
    @Override
    public void OnVideoPlay(String caption, String url, String hls, String rtsp) {
        // The source is chosen as url, then hls, then rtsp. For example, an empty url with hls
        // "x.m3u8" plays x.m3u8.
        String src = !url.equals("") ? url : !hls.equals("") ? hls : rtsp;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // RTSP and YouTube links are opened by URI alone so a matching app can claim them; other
        // sources are typed video/mp4.
        if (src.startsWith("rtsp") || src.contains("youtube")) {
            intent.setData(Uri.parse(src));
        } else {
            intent.setDataAndType(Uri.parse(src), "video/mp4");
        }
        startViewer(intent);
    }

    /** An image page of the live pager opens its image. */
    @Override
    public void OnImageClick(JSONClasses.Base base) {
        startViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(ImageHelper.getURLfromBaseImage(base, "original")), "image/*"));
    }

    /** An SMS poll's vote opens the messaging app addressed to the number, with the text. */
    @Override
    public void OnVote(String telefono, String sms) {
        startViewer(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telefono)).putExtra("sms_body", sms));
    }

    /**
     * If no app can handle the intent, the error is logged and the current screen stays.
     */
    private void startViewer(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("errores", e.toString());
        }
    }

    /**
     * The about screen gets debugEnableListener so it can turn on debug mode. Its title is looked
     * up under the "about" section, while the default comes from the "appInfo" menu label.
     */
    protected void openAboutBox() {
        ShowAboutFragment aboutFragment = new ShowAboutFragment();
        aboutFragment.setDebugEnableListener(debugEnableListener);
        replaceFragment(aboutFragment, null, aboutFragment.getFragmentTag());

        String def = "[ABOUT]";

        if (Utilities.mDefaultSideMenu.containsKey("appInfo")) {
            def = Utilities.mDefaultSideMenu.get("appInfo");
        }

        String title = getSectionTitle("about", def);
        setTitle(title);
    }

    /**
     * Shown as a dialog, so the current screen, mCurrentFragment and the back stack stay as they
     * are.
     */
    private void openFeedbackDialog(String msg) {
        FeedbackDialogFragment feedbackDialog = new FeedbackDialogFragment(msg);

        feedbackDialog.show(getSupportFragmentManager(), "TAG_FEEDBACK");
    }

    /**
     * The title is set after replaceFragment, so the fragment keeps the given title.
     */
    private void openHome(String title) {

        Log.d("proceso", "open home ");
        ShowNewHomeFragment homeFragment = new ShowNewHomeFragment();
        replaceFragment(homeFragment, null, homeFragment.getFragmentTag());
        homeFragment.setFragmentTitle(title);
        setTitle(title);

    }

    /**
     * Opens the login screen. Its logout action signs out of the app, closes the Facebook session
     * and clears its token, then restarts.
     */
    protected void openBadge() {
        ShowBadgeFragment badgeFragment = new ShowBadgeFragment();
        badgeFragment.setLogOutListener(new ShowBadgeFragment.LogOutListener() {
            @Override
            public void onLogOut() {

                Iamat.getInstance(getApplicationContext()).LogOut(getApplicationContext(),"MainActivity");

                Session session = Session.getActiveSession();
                session.closeAndClearTokenInformation();

                MainActivity.this.restartApp();
            }
        });
        replaceFragment(badgeFragment, null, badgeFragment.getFragmentTag());

        String def = "[LOGIN]";
        if (Utilities.mDefaultSideMenu.containsKey("login")) {
            def = Utilities.mDefaultSideMenu.get("login");
        }

        String title = getSectionTitle("login", def);
        badgeFragment.setFragmentTitle(title);
        setTitle(title);
    }



    /**
     * Opens the Twitter feed, titled from the twitterfeed section, else the default label, else
     * "[TWITTER FEED]".
     */
    private void openTwitterFeed() {
        ShowTwitterFragment twFragment = new ShowTwitterFragment();
        replaceFragment(twFragment, null, twFragment.getFragmentTag());
        String def = "[TWITTER FEED]";
        if (Utilities.mDefaultSideMenu.containsKey("twitterfeed")) {
            def = Utilities.mDefaultSideMenu.get("twitterfeed");
        }

        String title = getSectionTitle("twitterfeed", def);
        twFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Opens the Facebook feed, with the same three-step title lookup under facebookfeed.
     */
    private void openFacebookFeed() {
        ShowFacebookFragment fcbkFragment = new ShowFacebookFragment();
        replaceFragment(fcbkFragment, null, fcbkFragment.getFragmentTag());
        String def = "[FACEBOOK FEED]";
        if (Utilities.mDefaultSideMenu.containsKey("facebookfeed")) {
            def = Utilities.mDefaultSideMenu.get("facebookfeed");
        }

        String title = getSectionTitle("facebookfeed", def);

        fcbkFragment.setFragmentTitle(title);
        setTitle(title);
    }


    /**
     * Opens the photo upload screen with the section title.
     */
    private void openCameraFragment(String title) {
        ShowCameraFragment cameraFragment = new ShowCameraFragment();
        replaceFragment(cameraFragment, null, cameraFragment.getFragmentTag());
        cameraFragment.setFragmentTitle(title);
        setTitle(title);
    }


    /**
     * The map screen gets the atcode's "map" value as text, or an empty string when absent.
     */
    private void openMap() {
        ShowMapFragment mapFragment = new ShowMapFragment();
        Bundle args = new Bundle();
        args.putString("args", AtcodeManager.getAtcodeInfo(this).optString("map"));
        replaceFragment(mapFragment, args, mapFragment.getFragmentTag());
        String def = "[MAP]";
        if (Utilities.mDefaultSideMenu.containsKey("map")) {
            def = Utilities.mDefaultSideMenu.get("map");
        }

        String title = getSectionTitle("map", def);
        setTitle(title);

    }

    /**
     * Opens a fixture section at the given tournament, date, match and pager indices, but only
     * when a fixture object is cached for the section; otherwise nothing opens.
     */
    private void openFixtureSection(String sectionName, int tournamentIndex, int dateIndex, int matchIndex, int pagerIndex){
        JSONObject cachedTournaments = FixtureController.getFixtureObject(getApplicationContext(), AtcodeManager.currentAtcode, sectionName);
        if ( cachedTournaments != null ){
            ShowFixtureSectionPagerFragment fixtureSectionFragment = new ShowFixtureSectionPagerFragment();
            Bundle args = new Bundle();
            args.putString("sectionName", sectionName);
            args.putInt("tournamentIndex", tournamentIndex);
            args.putInt("dateIndex", dateIndex );
            args.putInt("matchIndex", matchIndex);
            args.putInt("pagerIndex", pagerIndex);
            replaceFragment(fixtureSectionFragment, args, fixtureSectionFragment.getFragmentTag());
        }

    }

    /**
     * The plan screen gets the atcode's "plan" value as text; the action bar title was already set
     * by showSection.
     */
    private void openPlan(String title) {
        Bundle args = new Bundle();
        args.putString("args", AtcodeManager.getAtcodeInfo(this).optString("plan"));
        ShowPlanFragment planFragment = new ShowPlanFragment();
        replaceFragment(planFragment, args, planFragment.getFragmentTag());
        planFragment.setFragmentTitle(title);
    }

    /**
     * Like openMap, but shows the map in a map fragment and sets the fragment title before
     * replacing.
     */
    public void openGoogleMap(String title) {
        Bundle args = new Bundle();
        args.putString("args", AtcodeManager.getAtcodeInfo(this).optString("map"));
        ShowGoogleMapFragment googleMapFragment = new ShowGoogleMapFragment();
        googleMapFragment.setFragmentTitle(title);
        replaceFragment(googleMapFragment, args, googleMapFragment.getFragmentTag());

    }


    /**
     * Opens the agenda, titled from the agenda section, else the default label, else "[AGENDA]".
     */
    private void openAgenda() {

        ShowAgendaFragment agendaFragment = new ShowAgendaFragment();
        replaceFragment(agendaFragment, null, agendaFragment.getFragmentTag());
        String def = "[AGENDA]";
        if (Utilities.mDefaultSideMenu.containsKey("agenda")) {
            def = Utilities.mDefaultSideMenu.get("agenda");
        }
        String title = getSectionTitle("agenda", def);
        agendaFragment.setFragmentTitle(title);
        setTitle(title);
    }



    /**
     * Opens an agenda event detail; openThatEvent builds its bundle.
     */
    public void openAgendaDetalle(Bundle args) {
        ShowAgendaDetalleFragment agendaDetalleFragment = new ShowAgendaDetalleFragment();
        replaceFragment(agendaDetalleFragment, args, agendaDetalleFragment.getFragmentTag());
    }

    /**
     * The media id comes from media_id, falling back to _id; with neither, nothing opens. The
     * media is fetched asynchronously and its "data" text is shown in a browser screen. If the
     * activity is paused when the callback runs, replaceFragment skips the commit.
     */
    private void openHTML(final JSONObject parameters) {

        String id = parameters.optString("media_id");
        if(id.equals("")) {
            id = parameters.optString("_id");
        }
        if(!id.equals("")) {
            AtcodeManager.getMedia(this, id, new AtcodeManager.MediaCallback() {
                @Override
                public void onFinishRequest(String media) {
                    Log.d("calendario","media="+media);


                    try {
                        JSONObject mediaJson = new JSONObject(media);

                        ShowBrowserFragment browserFragment = new ShowBrowserFragment();
                        browserFragment.setFragmentTitle(parameters.optString("title"));

                        Bundle args0 = new Bundle();
                        args0.putString("args", mediaJson.getString("data"));



                        replaceFragment(browserFragment, args0, browserFragment.getFragmentTag());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }

    }

    private void openIFRAME(JSONObject parameters) {

        ShowIframeFragment iframeFragment = new ShowIframeFragment();
        iframeFragment.setFragmentTitle(parameters.optString("title"));

        Bundle args0 = new Bundle();
        args0.putString("url", parameters.optString("url"));
        
        replaceFragment(iframeFragment, args0, iframeFragment.getFragmentTag());
    }

    /**
     * Copies only the featured, parameters and apiType keys into the list's arguments, together
     * with the search text and menu id. Any exception, including one from replaceFragment, is
     * swallowed and nothing opens.
     */
    private void openYoutube(JSONObject parametersData, String search, String menuId) {
        JSONObject youtubeJson = new JSONObject();

        try {
            if(parametersData.has("featured")) {
                youtubeJson.put("featured", parametersData.getString("featured"));
            }
            if(parametersData.has("parameters")) {
                youtubeJson.put("parameters", parametersData.getJSONObject("parameters"));
            }
            if(parametersData.has("apiType")) {
                youtubeJson.put("apiType", parametersData.optString("apiType"));
            }

        ShowYoutubeListFragment youtubeFragment = new ShowYoutubeListFragment();
        youtubeFragment.setFragmentTitle(parametersData.optString("title"));
        Bundle args = new Bundle();
        args.putString("args", youtubeJson.toString());
        args.putBoolean("menu", true);
        args.putString("search", search);
        args.putString("menuId", menuId);

        replaceFragment(youtubeFragment, args, youtubeFragment.getFragmentTag());
        } catch (Exception e) {

        }
    }

    /**
     * Separator rows are not actionable: only other entry types are checked, close the drawer and
     * open their section.
     */
    public void selectItem(int position) {
        String sectionName = mSideMenuList.get(position);
        mLastItemSelected = position;

        try {
            JSONObject jObject = new JSONObject(mSideMenuHashMap.get(sectionName));

            if (!jObject.optString("type").equals("separator")) {
// Highlight the selected item and close the drawer
                mDrawerList.setItemChecked(position, true);

                mDrawerLayout.closeDrawer(mDrawerList);
                showSection(mSideMenuList.get(position));
            }
        } catch (JSONException e) {
            Log.d("errores", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Routes a section string to a screen. The string may be a bare menu id or a URI; only its
     * last path segment and query are used. For example, "people?id=7" gives segment "people" with
     * id 7 and opens that person. Fixed names are matched first, then the menu entry's type, then
     * userFeedback; anything else opens the live pager. All failures are logged.
     */
    public void showSection(String sectionName) {

        try {
            Log.d("showSection", "sectionname=" + sectionName);
            if (sectionName != null && !sectionName.equals("")) {
                mSectionName = sectionName;
                Uri sectionNameUri = Uri.parse(sectionName);
                String lastPathSegment =  sectionNameUri.getLastPathSegment();
                // "history" is renamed to "live" before the title and menu lookups, so history
                // links use the live section's title and settings.
                if ( lastPathSegment.equals("history") )
                    lastPathSegment = "live";
                Log.d("showSection", "getLastPathSegment="+lastPathSegment);
                // With no configured title and no default label, the lookup returns null and the
                // title is left as it was.
                String sectionTitle = getSectionTitle(lastPathSegment, Utilities.mDefaultSideMenu.get(lastPathSegment));
                JSONObject parametersData;
                JSONObject jObject = new JSONObject();
                try {
                    // The menu entry supplies the type and parameters for the type-based branches;
                    // an id not in the menu gets an empty object, which matches no type.
                    if ( mSideMenuHashMap.containsKey(lastPathSegment) ) {
                        Log.d("showSection", "menu contains="+lastPathSegment);
                        jObject = new JSONObject(mSideMenuHashMap.get(lastPathSegment));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parametersData = jObject;
                if (sectionTitle != null) {
                    setTitle(sectionTitle);
                }

                // Both changeAtcode and change_atcode restart the app to choose another atcode.
                if ( lastPathSegment.equals("changeAtcode") ){
                    restartApp();
                } else if (lastPathSegment.equals("history") || lastPathSegment.equals("vivo") || lastPathSegment.equals("live")) {
                    String historyID = sectionNameUri.getQueryParameter("id");
                    Log.d("showSection.openVivo","history ID: "+historyID);
                    openVivo(historyID);
                } else if (lastPathSegment.equals("appInfo")) {
                    openAboutBox();

                } else if (lastPathSegment.equals("map" )) {
                    openMap();
                }  else if (lastPathSegment.equals("plan")) {
                    openPlan(sectionTitle);

                } else if (lastPathSegment.equals("agenda")) {
                    openAgenda();
                } else if (lastPathSegment.equals("login")) {
                    openBadge();
                } else if (lastPathSegment.equals("home") ) {

                    String def = "[HOME]";
                    if (Utilities.mDefaultSideMenu.containsKey("home")) {
                        def = Utilities.mDefaultSideMenu.get("home");
                    }
                    String title = getSectionTitle("home", def);
                    // Without a query this opens home. With one, widgetIndex selects a widget, and
                    // an rss widget opens the item at rssItemPosition:
                    // "home?widgetIndex=2&rssItemPosition=5" opens the sixth item of the third
                    // widget's feed. Errors are logged.
                    if ( sectionNameUri.getQuery() == null ){
                        openHome(title);
                    } else {
                        int widgetIndex = Integer.parseInt(sectionNameUri.getQueryParameter("widgetIndex"));
                        if ( widgetIndex >= 0 ){
                            try {
                                JSONObject jsonAtcode = AtcodeManager.getAtcodeInfo(this);
                                JSONArray widgets = jsonAtcode.getJSONArray("widgets");
                                JSONObject widget = widgets.optJSONObject(widgetIndex);
                                String type = widget.getString("type");
                                if ( type.equalsIgnoreCase("rss")){
                                    int rssItemPosition = Integer.parseInt(sectionNameUri.getQueryParameter("rssItemPosition"));
                                    String url = widget.optString("url");
                                    openRssFeedDetail(url, rssItemPosition, title);
                                }
                            } catch (Exception ex){
                                Log.e("showSection.home","sectionName: "+sectionNameUri, ex);
                            }
                        }
                    }
                } else if (lastPathSegment.equals("videos")) {
                    openVideoList(sectionTitle);
                } else if (lastPathSegment.equals("facebookfeed")) {
                    openFacebookFeed();

                }
                else if (lastPathSegment.equals("twitterfeed")) {
                    openTwitterFeed();

                }else if (lastPathSegment.equals("ranking")) {
                    openRanking(parametersData);

                }else if (lastPathSegment.equals("change_atcode")) {
                    Log.d("menu", "pressed");
                     restartApp();

                } else if (lastPathSegment.equals("uploadMedia")) {
                    openCameraFragment(sectionTitle);

                }
                else if (lastPathSegment.equals("people")) {
                    String peopleID = sectionNameUri.getQueryParameter("id");
                    // An id query opens one person; without it, the people grid opens.
                    if ( peopleID != null )
                        openPeopleUser(peopleID);
                    else
                        openPeople(sectionTitle);

                }
                else if (lastPathSegment.equals("attendees")) {
                    String attendeeID = sectionNameUri.getQueryParameter("id");
                    if ( attendeeID != null )
                        openAttendeesUser(attendeeID);
                    else
                        openAttendees();

                }

                else if (lastPathSegment.toLowerCase().equals("recipesvivo" ) ) {

                    String menu = sectionNameUri.getQueryParameter("menu");
                    String recetaID = sectionNameUri.getQueryParameter("id");
                    // A live recipe detail opens only when an id is given.
                    if ( recetaID != null )
                        openRecetaDetailVivo(menu, recetaID);


                }
                else if (lastPathSegment.toLowerCase().equals("recipes") ) {
                    String search = sectionNameUri.getQueryParameter("search");
                    String section = sectionNameUri.getQueryParameter("seccion");
                    String menu = sectionNameUri.getQueryParameter("menu");
                    String recetaID = sectionNameUri.getQueryParameter("id");
                    // Checked in this order: search, then seccion, then id, then the recipes
                    // pager. For example, "recipes?menu=m1&search=soup" opens the search even if
                    // an id is also given.
                    if ( search != null )
                        openRecetasSearch(menu, search);
                    else if ( section != null )
                        openRecetasSeccion(menu, section);
                    else if ( recetaID != null )
                        openRecetaDetail(menu, recetaID);

                    else
                        openRecetas();
                }
                else if (lastPathSegment.startsWith("chat")) {
                    // Any segment starting with "chat" lands here; a userid query opens that
                    // conversation, otherwise the chats list.
                    String chatID = sectionNameUri.getQueryParameter("userid");
                    if ( chatID != null )
                        openChatUser(chatID);
                    else
                        openChat(sectionTitle);

                } else if (jObject.optString("type").toLowerCase().equals("feed")) {

                    // A feed without a query opens the feed list. With one, the item at "position"
                    // opens from the cached feed, which must parse as an integer.
                    if ( sectionNameUri.getQuery() == null ){
                        openRssFeed(parametersData, lastPathSegment);
                    } else {
                        if ( parametersData != null ){
                            String pTitle = parametersData.optString("title");
                            String url = parametersData.optString("url");
                            int position = Integer.parseInt(sectionNameUri.getQueryParameter("position"));
                            openRssFeedDetail(url, position, pTitle);
                        }
                    }
                }
                else if (lastPathSegment.toLowerCase().startsWith("_fixture_")) {
                    // Without a query the fixture pager opens. With one, tournamentid, dateid and
                    // matchid must parse as integers, and pagerid defaults to 0.
                    if ( sectionNameUri.getQuery() == null ){
                        openFixture(lastPathSegment, parametersData);
                    } else {
                        Integer tournamentIndex = Integer.parseInt(sectionNameUri.getQueryParameter("tournamentid"));
                        Integer dateIndex = Integer.parseInt(sectionNameUri.getQueryParameter("dateid"));
                        Integer matchIndex = Integer.parseInt(sectionNameUri.getQueryParameter("matchid"));
                        String pageridStr = sectionNameUri.getQueryParameter("pagerid");
                        int pagerIndex = 0;
                        if ( pageridStr != null )
                            pagerIndex = Integer.parseInt(pageridStr);
                        openFixtureSection(lastPathSegment, tournamentIndex, dateIndex, matchIndex, pagerIndex);
                    }
                }
                else if (lastPathSegment.toLowerCase().equals("recipes"))
                {

                    openRecetas();

                }

                else if (jObject.optString("type").toLowerCase().equals("iframe")) {
                    openIFRAME(parametersData);

                } else if (jObject.optString("type").equals("HTML")) {
                    // The "HTML" type is matched with exact case, unlike the other type checks.
                    openHTML(parametersData);

                }   else if (jObject.optString("type").toLowerCase().equals("youtube")) {
                    String search = sectionNameUri.getQueryParameter("search");
                    openYoutube(parametersData, search, lastPathSegment);
                } else if (lastPathSegment.equals("userFeedback")) {

                    // The default question is used only when the entry has no parameters object; a
                    // parameters object without "question" gives an empty string.
                    String question = getString(R.string.feedback_default_question);
                    JSONObject parameters = jObject.optJSONObject("parameters");
                    if (parameters != null ){
                        question = parameters.optString("question");
                    }
                    openFeedback(question);

                } else {
                    Log.d("section", "no section selected");
                    // Unknown sections fall back to the live pager.
                    openVivo(null);
                }
            }
        } catch ( Exception e ){
            Log.e("showSection", "error", e);
        }
    }


    /**
     * Finds the event's day and track by id. An id of "0" or no match gives a placeholder: a day
     * named "blank" or an empty track. If several share an id, the last match wins. The event, day
     * and track are passed as serializable arguments to the detail screen.
     */
    public void openThatEvent(AgendaClass evento) {
        AgendaExtraInfo day = null;
        ArrayList<AgendaExtraInfo> alDays = AtcodeManager.getDays();
        for (AgendaExtraInfo dayAux : alDays) {
            if (dayAux.getId().equals(evento.getDay())) {
                day = dayAux;
            }
        }
        if (day == null || evento.getDay().equals("0")) {
            String nameDay = "blank";
            day = new AgendaExtraInfo("", nameDay, "");
        }

        AgendaExtraInfo track = null;
        ArrayList<AgendaExtraInfo> alTracks = AtcodeManager.getTracks();
        for (AgendaExtraInfo trackAux : alTracks) {
            if (trackAux.getId().equals(evento.getTrack())) {
                track = trackAux;
            }
        }
        if (track == null || evento.getTrack().equals("0")) {
            track = new AgendaExtraInfo("", "", "");
        }

        Bundle args = new Bundle();
        args.putSerializable("evento", evento);
        args.putSerializable("day", day);
        args.putSerializable("track", track);

        openAgendaDetalle(args);
    }

    /**
     * Logs the debug resource value and adds the message to the shared log. A showing log screen
     * is refreshed so the new entry appears.
     */
    public void debug(String message){
    	String debug = getString(R.string.debug);
        Log.d("debug",debug);
    	logDebug(message);
        if(mCurrentFragment != null && mCurrentFragment.getClass() == ShowLogFragment.class)
        {
            mCurrentFragment.refreshFragment();
        }
    }


    /**
     * The ranking pager gets the entry's parameters as text, or an empty string when absent.
     */
    protected void openRanking(JSONObject parameters) {

        ShowRankingPagerFragment rankingFragment = new ShowRankingPagerFragment();
        rankingFragment.setFragmentTitle(parameters.optString("title"));
        Bundle args = new Bundle();
        args.putString("parameters",parameters.optString("parameters"));
        args.putBoolean("menu", true);
        replaceFragment(rankingFragment, args, rankingFragment.getFragmentTag());
    }


    /**
     * The fixture pager is keyed by the menu id that was registered with FixtureController in
     * setUpSideMenu; failures are swallowed.
     */
    protected void openFixture(String sectionName, JSONObject jsonData) {
        try {
            ShowFixturePagerFragment fixtureFragment = new ShowFixturePagerFragment();
            fixtureFragment.setFragmentTitle(jsonData.optString("title"));
            Bundle args = new Bundle();
            args.putString("fixtureId", sectionName);
            replaceFragment(fixtureFragment, args, fixtureFragment.getFragmentTag());
        } catch (Exception ex) {

        }
    }
    /**
     * Opens the recipes pager with a fixed title.
     */
    protected void openRecetas() {

                ShowFragmentRecetasPager recetasFragment = new ShowFragmentRecetasPager();

                recetasFragment.setFragmentTitle("Recetas");
                replaceFragment(recetasFragment, null, recetasFragment.getFragmentTag());


    }

    /**
     * A null menu opens the favorites list: the section is passed as null and the title changes;
     * otherwise the given section of that menu opens.
     */
    protected void openRecetasSeccion(String menu, String section) {

        ShowFragmentSeccionRecetas seccionRecetasFragment = new ShowFragmentSeccionRecetas();
        Bundle args = new Bundle();
        args.putString("seccion", menu == null ? null : section);
        args.putString("menu", menu);
        if(menu == null) {
            seccionRecetasFragment.setFragmentTitle("Mis Favoritas");
        }
        else {
            seccionRecetasFragment.setFragmentTitle("Recetas");
        }
        replaceFragment(seccionRecetasFragment, args, seccionRecetasFragment.getFragmentTag());

    }
    /**
     * Opens one recipe's detail from the given menu and id.
     */
    public void openRecetaDetail( String menu, String id) {
        Log.d("receta.opendetalle","menu="+menu+" - id="+id);
        ShowFragmentRecetaDetalle seccionRecetaDetalleFragment = new ShowFragmentRecetaDetalle();
        Bundle args = new Bundle();
        args.putString("menu", menu);
        args.putString("id", id);
        seccionRecetaDetalleFragment.setFragmentTitle("Receta");
        replaceFragment(seccionRecetaDetalleFragment, args, seccionRecetaDetalleFragment.getFragmentTag());
    }
    /**
     * Live variant of the recipe detail; it is given no title.
     */
    public void openRecetaDetailVivo( String menu, String id) {
        ShowFragmentRecetaDetalleVivo seccionRecetaDetalleFragmentVivo = new ShowFragmentRecetaDetalleVivo();
        Bundle args = new Bundle();
        args.putString("menu", menu);
        args.putString("id", id);
        replaceFragment(seccionRecetaDetalleFragmentVivo, args, seccionRecetaDetalleFragmentVivo.getFragmentTag());
    }
    /**
     * The title is built from the search text, for example "Busqueda de soup".
     */
    protected void openRecetasSearch(String menu, String search) {
        ShowFragmentRecetasSearch seccionRecetasSearch = new ShowFragmentRecetasSearch();
        Bundle args = new Bundle();
        args.putString("search", search);
        args.putString("menu", menu);
        seccionRecetasSearch.setFragmentTitle("Busqueda de " + search);
        replaceFragment(seccionRecetasSearch, args, seccionRecetasSearch.getFragmentTag());

    }


    /**
     * The feed list gets the entry's url and title, or empty strings when they are absent, plus
     * the section name.
     */
    protected void openRssFeed(JSONObject jsonData, String sectionName) {
        String url = "";
        String title = "";
        try {
            url = jsonData.optString("url");
            title = jsonData.optString("title");
        } catch (Exception ex) {

        }
        ShowRssFeedFragment rssFeedFragment = new ShowRssFeedFragment();
        rssFeedFragment.setFragmentTitle(title);
        Bundle args = new Bundle();
        args.putString("args", url);
        args.putString("sectionName", sectionName);
        replaceFragment(rssFeedFragment, args, rssFeedFragment.getFragmentTag());
        setTitle(title);
    }

    /**
     * Opens one item from the cached copy of the feed only; with no cache nothing opens. An
     * out-of-range position or a parse error is logged.
     */
    public void openRssFeedDetail(String url, int itemPosition, String title) {
        Log.d("proceso", "enter Rss feed");
        RssReader rssReader = new RssReader(url);
        String savedRss = rssReader.getCachedItems(this);
        if (!savedRss.equals("")) {
            try {
                ArrayList<RssReader.RssItem> lista = rssReader.parseRss(savedRss);
                RssReader.RssItem item = lista.get(itemPosition);
                ShowRssFeedDetailFragment rssFeedDetailFragment = new ShowRssFeedDetailFragment(item);
                rssFeedDetailFragment.setFragmentTitle(title);
                replaceFragment(rssFeedDetailFragment, null, rssFeedDetailFragment.getFragmentTag());
            } catch (Exception ex) {
            	Log.e("openRssFeedDetail", "position: "+itemPosition + "|url: "+url, ex);
            }
        }
    }

}
