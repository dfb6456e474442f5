/*
 * Robolectric tests that drive the Splash activity against the platform and channel servers
 * started before each test, and check which screen it opens and what its sign-in form answers. The
 * static start helper builds Splash, polls until Splash starts another activity, and returns that
 * intent for the tests to inspect. Tests that edit the server data for the app's atcode, or the
 * channel's update map, put the old value back in a finally block so the edit does not outlive the
 * test. waitRunning polls like Ui.waitFor but also moves the main looper's clock forward on each
 * poll.
 */
package com.ralvirix.eltrecetv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import login.ElTreceApiManager;
import standin.ChannelServer;
import standin.PlatformServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher: what it opens, its update check, and its sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private PlatformServer platform;
    private ChannelServer channel;
    /**
     * The app's own atcode, read from its string resources; the tests edit the platform's metadata
     * under this key to change what the launcher opens.
     */
    private String atcode;

    @Before
    public void setUp() throws Exception {
        // Both servers are started before every test, so each test's requests have something to
        // answer them.
        platform = PlatformServer.start();
        channel = ChannelServer.start();
        atcode = RuntimeEnvironment.getApplication().getString(R.string.atcode);
    }

    /** Runs the launcher as the start does and answers the screen it opens. */
    static Intent start() {
        // setup() takes the activity through create, start and resume, which begins the launch
        // flow.
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // A one-element array lets the lambda below hand the started intent out, since a lambda
        // can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first non-null intent; the wait gives up
        // after 30 seconds and the assertion fails.
        assertTrue(Ui.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000));
        // Splash finishes itself once it has handed over to the next screen.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    /** Waits while the main looper's clock runs (layout passes and delayed posts need it). */
    static boolean waitRunning(java.util.function.BooleanSupplier condition) {
        return Ui.waitFor(() -> {
            // Ui.waitFor only runs tasks that are already due; advancing the clock by 100 ms on
            // each poll also lets delayed posts and layout passes run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 30000);
    }

    @Test
    public void startOpensTheHomeWithTheFeaturedContents() {
        Intent next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent Splash produced is passed to MainActivity so it receives the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.destacados_lista);
        // Waits until at least two cards are laid out and the first one shows the expected
        // featured text from the platform.
        assertTrue(waitRunning(() -> list.getChildCount() > 1
                && "Las noticias de la mañana".equals(((TextView) list.getChildAt(0).findViewById(R.id.item_card_detalle)).getText().toString())));
        assertEquals("La banda que abrió el festival", ((TextView) list.getChildAt(1).findViewById(R.id.item_card_detalle)).getText().toString());
        // Something is live on the channel: the live button shows.
        assertTrue(waitRunning(() -> main.findViewById(R.id.fab_vivo).getVisibility() == View.VISIBLE));
    }

    @Test
    public void startOpensTheInteractiveClientWhenWhatIsOnIsInteractive() throws Exception {
        // The metadata object is edited in place, so the launcher's request sees the new context.
        JSONObject metadata = platform.atcode(atcode).metadata;
        Object context = metadata.get("context");
        // This context lists festival as interactive and points ahora at it with a tracking
        // object, which makes the launcher open Interactivo for festival.
        metadata.put("context", new JSONObject().put("iamatEnabled", new JSONArray().put("festival"))
                .put("ahora", new JSONObject().put("atcode", "festival").put("nid", 2002).put("title", "Festival en Vivo").put("tracking", new JSONObject())));
        try {
            Intent next = start();
            assertEquals(Interactivo.class.getName(), next.getComponent().getClassName());
            assertEquals("festival", next.getStringExtra("atcode"));
            Activity entrada = Robolectric.buildActivity(Interactivo.class, next).setup().get();
            Intent[] client = new Intent[1];
            // Interactivo, built from the launcher's intent, starts its Cliente activity in turn.
            assertTrue(Ui.waitFor(() -> (client[0] = shadowOf(entrada).getNextStartedActivity()) != null, 30000));
            assertEquals(Interactivo.Cliente.class.getName(), client[0].getComponent().getClassName());
            assertEquals("festival", com.ralvirix.libs.utils.AtcodeManager.currentAtcode);
        } finally {
            metadata.put("context", context);
        }
    }

    @Test
    public void startOpensWhatIsOnWhenItHasNoTracking() throws Exception {
        JSONObject metadata = platform.atcode(atcode).metadata;
        Object context = metadata.get("context");
        metadata.put("context", new JSONObject().put("iamatEnabled", new JSONArray().put("festival"))
                .put("ahora", new JSONObject().put("atcode", "festival").put("nid", 2002).put("title", "Festival en Vivo")));
        try {
            Intent next = start();
            assertEquals(Interactivo.class.getName(), next.getComponent().getClassName());
            assertFalse(next.hasExtra("tracking"));
        } finally {
            metadata.put("context", context);
        }
    }

    @Test
    public void updateStatusTwoBlocksTheStartAndStaysWhenTheCheckFails() throws Exception {
        // With minima set to 2 in the channel's update answer, the launcher shows a dialog and
        // does not move on.
        channel.update.put("minima", 2);
        try {
            // Two runs are made. The first has minima on the server. The second runs after minima
            // is removed and must still block, which shows the earlier status is kept.
            for (int run = 0; run < 2; run++) {
                Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
                assertTrue(Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The negative button is hidden, so the user has no way to dismiss the dialog and
                // go on.
                assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
                assertNull(shadowOf(splash).getNextStartedActivity());
                dialog.dismiss();
                // reset clears the recorded dialogs, so the next run's wait only sees a newly
                // shown one.
                ShadowAlertDialog.reset();
                // The second start can't ask: the status the server gave stays in force.
                channel.update.remove("minima");
            }
        } finally {
            // Leaves minima at 1 for the other tests.
            channel.update.put("minima", 1);
        }
    }

    @Test
    public void loginAnswersAnonymousOnSkipAndTheUserOnSignIn() {
        ElTreceApiManager api = ElTreceApiManager.getInstance(RuntimeEnvironment.getApplication());
        // The test starts signed out, so the skip path can be checked as anonymous.
        api.logout();
        // The Splash_Login extra opens the sign-in form instead of the launch flow.
        Intent login = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("Splash_Login", true);
        Activity skipped = Robolectric.buildActivity(Splash.class, login).setup().get();
        skipped.findViewById(R.id.splash_saltear).performClick();
        assertTrue(skipped.isFinishing());
        // Skipping finishes the activity with RESULT_OK and Login_Anonimo as its Login_Response.
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());
        assertEquals("Login_Anonimo", shadowOf(skipped).getResultIntent().getStringExtra("Login_Response"));
        assertFalse(api.isLogged());

        Activity signIn = Robolectric.buildActivity(Splash.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.splash_usuario)).setText("Marta");
        ((EditText) signIn.findViewById(R.id.splash_clave)).setText("otra");
        signIn.findViewById(R.id.splash_ingresar).performClick();
        TextView mensaje = (TextView) signIn.findViewById(R.id.splash_mensaje);
        // A wrong password only fills in the message view; the screen stays open.
        assertTrue(Ui.waitFor(() -> mensaje.getText().length() > 0, 15000));
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.splash_clave)).setText("marta");
        signIn.findViewById(R.id.splash_ingresar).performClick();
        assertTrue(Ui.waitFor(signIn::isFinishing, 15000));
        // The right password finishes the screen with 1001 as its Login_Response and leaves the
        // API signed in.
        assertEquals("1001", shadowOf(signIn).getResultIntent().getStringExtra("Login_Response"));
        assertTrue(api.isLogged());
        // Signs out again so the signed-in state does not carry into other tests.
        api.logout();
    }
}
