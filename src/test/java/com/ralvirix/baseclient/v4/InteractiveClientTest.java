/*
 * Drives the interactive client under Robolectric against a local platform server. Every test
 * begins from a cold start with no atcode and runs the splash for an atcode the server knows, then
 * acts on the screens it opens. Most tests go through openMain, which waits for the splash to
 * start MainActivity and for the atcode's style to arrive before building that activity. Server
 * pushes reach the client over its socket, so pushedUntil repeats a push until the client shows
 * it; page swipes the live pager to an entry, and texts flattens a view tree into its visible
 * strings. Tests that open the main screen close it with pause, stop and destroy.
 */
package com.ralvirix.baseclient.v4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.cards.ShowFragmentFansCard;
import com.ralvirix.baseclient.v4.fragments.ShowImageFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Iamat;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interactive client: its splash, login screen and update check, then the main screen and its sections. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveClientTest {

    /** The splash as the program runs it, for the stand-in atcode named by the "atCode" extra. */
    public static class AtcodeSplash extends SplashActivity {
        /**
         * Replaces the atcode the splash would pass with the intent's atCode extra, so each test
         * chooses which server atcode the splash loads while the splash's own loading code runs
         * unchanged.
         */
        @Override
        protected void getMetadataAndAtcodeInfo(String atcode) {
            super.getMetadataAndAtcodeInfo(getIntent().getStringExtra("atCode"));
        }
    }

    @Before
    public void setUp() throws Exception {
        // A cold start: no atcode chosen yet.
        AtcodeManager.currentAtcode = "UNDEFINED";
        // Started before any activity is built, so the splash's first requests find it answering.
        PlatformServer.start();
        // A sticky broadcast is kept by the system, so receivers the client registers later still
        // get it at once, as on a device that has a network.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the client's splash for the login-free stand-in atcode to the main screen it opens. */
    public static ActivityController<MainActivity> openMain() {
        SplashActivity splash = Robolectric.buildActivity(AtcodeSplash.class,
                new Intent().putExtra("atCode", "festival")).setup().get();
        // One-element array so the lambda can store the started intent, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The splash loads its metadata over the network, so the start is polled for up to 15
        // seconds; getNextStartedActivity removes each intent it returns, so the first non-null
        // one is kept in the array.
        assertTrue(Ui.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // AtcodeManager takes the atcode's style on a thread of its own, as a device does while the
        // next activity launches.
        assertTrue(Ui.waitFor(() -> "#2B2B2B".equals(AtcodeManager.menuColor), 5000));
        // MainActivity is built from the exact intent the splash started, so it receives the same
        // extras a device would pass.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    @Test
    public void startReachesMainWithTheAtcodesLookMenuAndCurrentSection() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // The first section is put in place after setup, so it is polled for rather than checked
        // at once.
        assertTrue(Ui.waitFor(() -> main.mCurrentFragment instanceof ShowVivoPagerFragment, 5000));
        // The drawer's background is the atcode's menu colour with full alpha: #2B2B2B read as
        // ARGB is 0xFF2B2B2B.
        assertEquals(0xFF2B2B2B, ((ColorDrawable) main.mDrawerList.getBackground()).getColor());
        List<String> menu = new ArrayList<String>();
        // Each row is built through the adapter with no view to recycle and flattened to its
        // texts, so the menu is read without a layout pass.
        for (int i = 0; i < main.mSideMenuAdapter.getCount(); i++) {
            // The login entry shows the user's name instead of its title.
            if (!main.mSideMenuList.get(i).equals("login")) {
                menu.addAll(texts(main.mSideMenuAdapter.getView(i, null, main.mDrawerList)));
            }
        }
        // Compared as one string, so both the entries and their order must match.
        assertEquals("[Inicio, Recetas, Mis Favoritas, En vivo, Ranking, Subí tu foto, Cómo llegar, Plano, Artistas, Acerca de, Fixture, Videos, Acústicos, Noticias]", menu.toString());
        assertEquals("En vivo", main.mCurrentFragment.getFragmentTitle());
        // Runs the teardown callbacks so the activity does not stay live into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void feedPushedByThePlatformShowsInTheFacebookSection() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // The socket state is polled until it reads 1 before pushing, because the feed only
        // arrives through the socket.
        assertTrue(Ui.waitFor(() -> IamatConnectionManager.getSocketIOState() == 1, 15000));
        // Pushes an update_feed event for festival holding one feed post with an id, a message and
        // its author.
        PlatformServer.start().push("festival", "update_feed", new JSONObject().put("facebook", new JSONArray()
                .put(new JSONObject().put("id", "1_2").put("message", "Abrimos las puertas").put("from", new JSONObject().put("id", "1").put("name", "Festival")))));
        // Each round reopens the feed section and gives it half a second, so the post shows
        // whether it arrived before or after the section was built; the rounds stop after ten
        // seconds.
        assertTrue(Ui.waitFor(() -> {
            main.showSection("facebookfeed");
            return Ui.waitFor(() -> texts(main.findViewById(R.id.content_frame)).contains("Abrimos las puertas"), 500);
        }, 10000));
        // The post has no web link: when no app takes its fb:// link, a tap leaves the feed as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ListView list = (ListView) main.findViewById(R.id.fb_feed_list);
        // The row is built through the adapter and clicked directly.
        list.getAdapter().getView(0, null, list).performClick();
        // null means the tap started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void finalPollResultGivesTheProfileItsPoints() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // A final poll answer the user won, with one selected answer at 100 percent and a ranking
        // that gives the user 10 points in first place.
        JSONObject result = new JSONObject().put("historyId", "h3-final").put("id", "encuesta-1").put("type", "normal").put("result", "won")
                .put("answers", new JSONArray().put(new JSONObject().put("text", "Zamba de mi esperanza").put("percentage", 100).put("selected", true)))
                .put("ranking", new JSONObject().put("me", new JSONObject().put("points", 10).put("position", 1)));
        // The profile shows the points stored for the atcode.
        assertTrue(pushedUntil("poll_final_response2", result, () -> "10".equals(Utilities.loadStringFromSharedPrefs(main, "festival", "userPoints"))));
        controller.pause().stop().destroy();
    }

    @Test
    public void livePagerVideoImageAndSmsVoteStartTheirApps() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        assertTrue(Ui.waitFor(() -> main.mCurrentFragment instanceof ShowVivoPagerFragment, 5000));
        // page swipes until the video page for the video-escenario entry exists; its thumbnail is
        // then taken from that page's view.
        View thumbnail = page(main, ShowVideoFragment.class, "video-escenario").getView().findViewById(R.id.videoImage);
        // The thumbnail plays once the video's media has arrived.
        assertTrue(Ui.waitFor(thumbnail::hasOnClickListeners, 15000));
        thumbnail.performClick();
        // Playing starts an ACTION_VIEW intent whose data is the stream's RTSP address.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("rtsp://localhost:8090/festival/escenario"), video.getData());

        ListView answers = (ListView) page(main, ShowPoll2Fragment.class, "encuesta-sms").getView().findViewById(R.id.poll2_list_container);
        // The click goes to the answer at position 1 with id 1, passing the row view shown at that
        // position.
        answers.performItemClick(answers.getChildAt(1), 1, 1);
        Intent sms = shadowOf(main).getNextStartedActivity();
        // An SMS vote opens a message composer with the number and the answer's text already
        // filled in, rather than sending the message itself.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:27777", sms.getDataString());
        assertEquals("FESTIVAL BRUMA", sms.getStringExtra("sms_body"));

        page(main, ShowImageFragment.class, "escenario-principal").getView().findViewById(R.id.sh_main_image).performClick();
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("http://localhost:8090/files/escenario.original.png", image.getDataString());
        assertEquals("image/*", image.getType());
        controller.pause().stop().destroy();
    }

    @Test
    public void fansCardPushedLiveMarksTheTeamTheUserBacks() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // Both the live section and the socket must be ready, since the card comes as a push and
        // is shown as a page of that pager.
        assertTrue(Ui.waitFor(() -> main.mCurrentFragment instanceof ShowVivoPagerFragment && IamatConnectionManager.getSocketIOState() == 1, 15000));
        // The backed team is stored before the push so the card can read it when it is built; t2
        // is the card's second team.
        Utilities.saveStringToSharedPrefs(main, "festival", "userTeam", "{\"_id\":\"t2\"}");
        // A fans card for two teams with counts of 120 and 80 and empty logos.
        PlatformServer.start().push("festival", "sh_card_fans", new JSONObject().put("historyId", "h-fans").put("fields", new JSONObject()
                .put("header", "Hinchas").put("fansQty1", 120).put("fansQty2", 80).put("logo1", "").put("logo2", "")
                .put("team1Id", "t1").put("team2Id", "t2")));
        // page waits until the pager holds the card whose arguments mention h-fans.
        View card = page(main, ShowFragmentFansCard.class, "h-fans").getView();
        // Only the backed team, t2, shows its OK mark; team 1's stays gone.
        assertEquals(View.GONE, card.findViewById(R.id.imgTeam1LogoOK).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.imgTeam2LogoOK).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void pollResultWithoutAnswersShowsItsQuestion() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // A final result with a question, no answers array and a result of notparticipated.
        JSONObject poll = new JSONObject().put("historyId", "h9-final").put("id", "encuesta-abierta").put("type", "normal")
                .put("question", "¿Qué te pareció la noche?").put("result", "notparticipated");
        // pushedUntil repeats the push, since the first ones may go out before the client has
        // joined the atcode's socket.
        assertTrue(pushedUntil("poll_final_response2", poll, () -> texts(main.findViewById(R.id.content_frame)).contains("¿Qué te pareció la noche?")));
        controller.pause().stop().destroy();
    }

    @Test
    public void mapAddsTheUsersPositionWhenTheFixArrivesAfterTheMap() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        main.showSection("map");
        // Idling the main looper lets the section change finish, so the map's views exist before
        // they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the small map opens the view whose text lists the venue with its coordinates.
        main.findViewById(R.id.miniMapaImage).performClick();
        assertTrue(Ui.waitFor(() -> texts(main.findViewById(R.id.content_frame)).toString().contains("Av. Sarmiento 2704 (-34.5875, -58.4173)"), 5000));
        // A GPS fix stamped with the current time and delivered only after the map is on screen,
        // the order the test covers.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-58.4);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the location manager.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix shows as an extra entry with its own coordinates.
        assertTrue(Ui.waitFor(() -> texts(main.findViewById(R.id.content_frame)).toString().contains("Your position (-34.6, -58.4)"), 5000));
        controller.pause().stop().destroy();
    }

    /** Pushes the festival event again until the client, once it has joined the atcode's socket, shows it. */
    private static boolean pushedUntil(String event, JSONObject args, BooleanSupplier shown) throws Exception {
        // The same server object serves every push in the loop.
        PlatformServer platform = PlatformServer.start();
        // Each round pushes once and then waits up to a second for shown; the whole wait gives up
        // after 15 seconds, so the event goes out about fifteen times at most.
        return Ui.waitFor(() -> {
            try {
                platform.push("festival", event, args);
            } catch (Exception e) {
                // The lambda may not throw checked exceptions, so a push failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            // The inner answer becomes the outer condition: true stops the pushing.
            return Ui.waitFor(shown, 1000);
        }, 15000);
    }

    /** Swipes the live pager back, as a user does, until the page of that class showing that entry is there. */
    private static Fragment page(MainActivity main, Class<? extends Fragment> type, String entry) {
        // The pager sits in the current section's fragment, and its pages are that fragment's
        // child fragments.
        ViewPager pager = (ViewPager) main.mCurrentFragment.getView().findViewById(R.id.pager);
        Fragment[] found = new Fragment[1];
        assertTrue(Ui.waitFor(() -> {
            for (Fragment page : main.mCurrentFragment.getChildFragmentManager().getFragments()) {
                // A page matches when it is of the asked class, its view is built and its args
                // argument contains the entry id; a page without a view is skipped, since the
                // caller reads and clicks inside it.
                if (type.isInstance(page) && page.getView() != null && page.getArguments().getString("args").contains(entry)) {
                    found[0] = page;
                }
            }
            // Not found yet: step back one page without animation so the pager builds the pages on
            // that side; at item 0 the pager stays where it is and the next round checks again.
            if (found[0] == null) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, false);
            }
            return found[0] != null;
        }, 15000));
        return found[0];
    }

    @Test
    public void sentChatMessageTurnsSentWhenThePlatformEchoesIt() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // What the client registers once a social login hands back its user.
        UserDataManager.registerSocialNet("twitter", new JSONObject().put("id_str", "77"), null, main, null);
        // The user ID is the network name and the id_str joined by a dash; the socket must also be
        // up, since the message's echo comes through it.
        assertTrue(Ui.waitFor(() -> "twitter-77".equals(UserDataManager.userID) && IamatConnectionManager.getSocketIOState() == 1, 15000));
        try {
            // Opens a chat with another user named in the section's query string.
            main.showSection("chat?userid=twitter-78");
            // The conversation so far arrives first.
            Ui.waitFor(() -> false, 1000);
            ((EditText) main.findViewById(R.id.message)).setText("¿Dónde nos vemos?");
            main.findViewById(R.id.sendMessageButton).performClick();
            ListView list = (ListView) main.findViewById(R.id.messageHistoryList);
            // Right after the click the single row shows the sending label as its second text.
            assertEquals(main.getString(R.string.sending_chat), texts(list.getAdapter().getView(0, null, list)).get(1));
            // Once the platform echoes the message the list still holds one row and that row has
            // lost its sending label, so the echo updated the row instead of adding one.
            assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() == 1
                    && !texts(list.getAdapter().getView(0, null, list)).contains(main.getString(R.string.sending_chat)), 15000));
        } finally {
            // Signs out in finally so the registered user does not carry into later tests, even
            // when an assertion fails.
            Iamat.getInstance(main).LogOut(main, "MainActivity");
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void uploadMediaSectionOpensTheCamera() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers an activity for the camera intent so it resolves in the test's package
        // manager.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(camera, new ResolveInfo());
        main.showSection("uploadMedia");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_take_photo).performClick();
        // The camera is started for a result, so the photo comes back to MainActivity under its
        // RESULT_FROM_CAMERA request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(MainActivity.RESULT_FROM_CAMERA, started.requestCode);
        controller.pause().stop().destroy();
    }

    @Test
    public void loginAtcodeShowsOnlyTheButtonsItsMetadataEnables() {
        // congreso is an atcode whose metadata asks for a login first.
        SplashActivity splash = Robolectric.buildActivity(AtcodeSplash.class,
                new Intent().putExtra("atCode", "congreso")).setup().get();
        // The splash shows its login layout instead of starting the main screen.
        assertTrue(Ui.waitFor(() -> splash.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.facebook_login).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.twitter_login).getVisibility());
        // The other two login buttons, which the metadata does not enable, stay gone.
        assertEquals(View.GONE, splash.findViewById(R.id.linkedin_login).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.saltear_login).getVisibility());
        // The splash still records the atcode as the current one.
        assertEquals("congreso", AtcodeManager.currentAtcode);
        // Nothing is started while the login is shown.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void atcodeAnswered403ShowsTheUpdateDialogAndGoesNoFurther() {
        SplashActivity splash = Robolectric.buildActivity(AtcodeSplash.class,
                new Intent().putExtra("atCode", "clasico")).setup().get();
        // The update dialog only appears after the server answers, so the latest alert dialog is
        // polled for.
        assertTrue(Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.actualizacion_de_version_title), shadowOf(dialog).getTitle().toString());
        // After the dialog the splash starts no other screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void pausedAndResumedMainKeepsOneNetworkReceiverAndOneAnalyticsTimer() {
        ActivityController<MainActivity> controller = openMain();
        // Counted after setup, so only growth caused by the pause and resume cycles is measured.
        int receivers = networkReceivers();
        long timers = timerThreads();
        // Three cycles: if each resume added a receiver or a timer, the counts would grow by
        // three.
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        assertEquals(receivers, networkReceivers());
        // A thread told to stop may still be listed for a moment, so the timer count is polled and
        // may shrink but not end up higher.
        assertTrue(Ui.waitFor(() -> timerThreads() <= timers, 5000));
        controller.pause().stop().destroy();
    }

    private static int networkReceivers() {
        int count = 0;
        // Lists every receiver registered for connectivity changes and counts only the client's
        // own NetworkReceiver.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (receiver instanceof IamatConnectionManager.NetworkReceiver) {
                count++;
            }
        }
        return count;
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so the prefix counts them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void homeRefreshedByAnUpdatedMediaShowsEachWidgetOnce() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        main.showSection("home");
        // Idling the main looper lets the home section build before its layout is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup widgets = (ViewGroup) main.findViewById(R.id.padding_layout);
        // The slider and the html widget.
        assertTrue(Ui.waitFor(() -> widgets.getChildCount() == 2, 10000));
        // Kept to check that the refresh replaces this view rather than adding another.
        View html = widgets.getChildAt(1);
        // After update_media for that widget the layout must again hold exactly two children and
        // the old html view must be gone: it was replaced, not duplicated.
        assertTrue(pushedUntil("update_media", new JSONObject().put("id", "bienvenida"),
                () -> widgets.getChildCount() == 2 && widgets.indexOfChild(html) < 0));
        controller.pause().stop().destroy();
    }

    @Test
    public void feedbackSentThenLeftEndsWithoutTouchingTheScreen() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // The messages the server has received from users of the atcode, so sending is checked on
        // the server side.
        List<JSONObject> sent = PlatformServer.start().atcode("festival").userMessages;
        int before = sent.size();
        // The banner hides two seconds later, after the screen is left with back.
        send(main, "Muy buena la noche");
        // The success banner appears once the server has answered.
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.feedback_sent_success).getVisibility() == View.VISIBLE, 10000));
        main.onBackPressed();
        // Moves the main looper's clock on two seconds, so the delayed hide runs after the screen
        // was left.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The answer arrives after the sending dialog is closed and the screen left.
        send(main, "¿Repiten el domingo?");
        // Cancels the sending dialog before the answer comes back.
        ShadowDialog.getLatestDialog().cancel();
        main.onBackPressed();
        // Both messages reach the server, though the second one's screen was already gone.
        assertTrue(Ui.waitFor(() -> sent.size() == before + 2, 10000));
        // Leaves a second for the late answer to reach the closed screen; the test only needs that
        // to raise nothing.
        Ui.waitFor(() -> false, 1000);
        controller.pause().stop().destroy();
    }

    /**
     * Opens the feedback section afresh, idles the looper so its views exist, fills the field and
     * taps send.
     */
    private static void send(MainActivity main, String feedback) {
        main.showSection("userFeedback");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.txtFeedback)).setText(feedback);
        main.findViewById(R.id.btnSendFeeback).performClick();
    }

    @Test
    public void peopleGridShowsItsCategoriesAndATapShowsThatOne() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        main.showSection("people");
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the categories view holds one label per category.
        ViewGroup labels = (ViewGroup) ((ViewGroup) main.findViewById(R.id.peopleCategories)).getChildAt(0);
        assertEquals("[Artistas, Conducción]", texts(labels).toString());
        GridView grid = (GridView) main.findViewById(R.id.peopleGridView);
        // Both people show before any category is picked.
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the second label narrows the grid to that category's one person.
        labels.getChildAt(1).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void atcodeChooserReCreatedByTheSystemLeavesNoDialogWithoutItsCallback() {
        ActivityController<SplashActivityChoseAtcode> controller = Robolectric.buildActivity(SplashActivityChoseAtcode.class).setup();
        controller.get().chooseAtcode("festivales");
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser dialog must be showing, so the system has a fragment to re-create.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recreate destroys and rebuilds the activity, re-creating its fragments through their
        // no-argument constructors, as a rotation does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The re-created chooser has no callback, so it dismisses itself in onCreate and is no
        // longer in the fragment manager under TAG_ATCODE.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("TAG_ATCODE"));
    }

    /**
     * Collects non-empty texts depth first in child order; a TextView, including an EditText or a
     * Button, gives its own text, a group gives its children's, and an empty TextView gives
     * nothing.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
