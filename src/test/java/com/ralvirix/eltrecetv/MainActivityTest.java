/*
 * Robolectric tests of the home activity. A context pushed by the platform server shows the
 * new-programme banner, whose "ver" button opens the live player, the interactive screen or the
 * programme page, depending on the pushed data. The drawer lists the programmes and opens one.
 * setUp starts the platform and channel servers and saves the atcode's current context metadata,
 * which tearDown puts back. bannerOpens clears a stored alert timestamp and pushes again every two
 * seconds until the banner shows the title, then taps it and returns the started intent.
 */
package com.ralvirix.eltrecetv;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ChannelServer;
import standin.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home: the new-programme banner and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PlatformServer platform;
    private String atcode;
    private Object onAir;

    @Before
    public void setUp() throws Exception {
        platform = PlatformServer.start();
        ChannelServer.start();
        atcode = RuntimeEnvironment.getApplication().getString(R.string.atcode);
        // Kept so that tearDown can put back the context the pushes below replace.
        onAir = platform.atcode(atcode).metadata.get("context");
    }

    /** A pushed context stays the platform's: later starts get the data's again. */
    @After
    public void tearDown() throws Exception {
        platform.atcode(atcode).metadata.put("context", onAir);
    }

    /**
     * Pushes the context until the banner shows it (the push is lost while the socket is still
     * joining), then taps "ver" and answers the screen that opens.
     */
    private Intent bannerOpens(MainActivity main, JSONObject ahora, String title) throws Exception {
        // commit() writes at once, so the key is gone before the first push.
        main.getSharedPreferences("eltrece_preferences", Context.MODE_PRIVATE).edit().remove("Alert_CONTEXT_CHANGED_TimeStamp").commit();
        JSONObject context = new JSONObject().put("iamatEnabled", new JSONArray().put("festival")).put("ahora", ahora);
        TextView titulo = (TextView) main.findViewById(R.id.new_program_title);
        // A one-element array lets the lambda record the last push time. Since it starts at 0, the
        // first check pushes at once, and later pushes come only after more than 2000 ms.
        long[] pushed = {0};
        assertTrue(SplashTest.waitRunning(() -> {
            if (System.currentTimeMillis() - pushed[0] > 2000) {
                pushed[0] = System.currentTimeMillis();
                try {
                    platform.push(atcode, "change_context", context);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Done only when the layout is visible and the title ends with the name, e.g. "Ahora
            // en vivo: Noticiero Trece" ends with "Noticiero Trece".
            return main.findViewById(R.id.new_program_message_layout).getVisibility() == View.VISIBLE && titulo.getText().toString().endsWith(title);
        }));
        main.findViewById(R.id.new_program_ver).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pushedContextShowsTheBannerAndVerOpensWhatIsOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, SplashTest.start()).setup().get();

        // A vivo object with an rtsp address must open the live player with that address as an
        // extra, and it also makes the live button visible.
        Intent live = bannerOpens(main, new JSONObject().put("atcode", "").put("nid", 2001).put("title", "Noticiero Trece")
                .put("vivo", new JSONObject().put("rtsp", "rtsp://localhost:8092/vivo/13tv").put("youtubeVideo", "")), "Noticiero Trece");
        assertEquals(Vivo.class.getName(), live.getComponent().getClassName());
        assertEquals("rtsp://localhost:8092/vivo/13tv", live.getStringExtra("Show_Video_RTSP"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_vivo).getVisibility());
        assertEquals("Ahora en vivo: Noticiero Trece",
                ((TextView) main.findViewById(R.id.new_program_title)).getText().toString());

        // A non-empty atcode must open the interactive screen with that atcode.
        Intent interactive = bannerOpens(main, new JSONObject().put("atcode", "festival").put("nid", 2002).put("title", "Festival en Vivo")
                .put("tracking", new JSONObject()), "Festival en Vivo");
        assertEquals(Interactivo.class.getName(), interactive.getComponent().getClassName());
        assertEquals("festival", interactive.getStringExtra("atcode"));

        // With an empty atcode, no vivo and a contenido array, the programme page must open with
        // the nid and the first content section.
        Intent programme = bannerOpens(main, new JSONObject().put("atcode", "").put("nid", 83592).put("title", "Pasapalabra")
                .put("contenido", new JSONArray().put("capitulos-completos")), "Pasapalabra");
        assertEquals(Programa.class.getName(), programme.getComponent().getClassName());
        assertEquals(83592, programme.getLongExtra("nid", 0));
        assertEquals("capitulos-completos", programme.getStringArrayExtra("Show_Content")[0]);
    }

    @Test
    public void pushedContextWithAnEmptyVivoShowsTheBannerAndVerOpensTheProgramme() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, SplashTest.start()).setup().get();
        // A vivo given as an empty string instead of an object still leads to the programme page.
        Intent programme = bannerOpens(main, new JSONObject().put("atcode", "").put("nid", 83592).put("title", "Pasapalabra")
                .put("vivo", ""), "Pasapalabra");
        assertEquals(Programa.class.getName(), programme.getComponent().getClassName());
        assertEquals(83592, programme.getLongExtra("nid", 0));
    }

    @Test
    public void drawerListsTheProgrammesAndOpensOne() {
        // Built without the splash start intent used in the banner tests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.menu_lista);
        // Eight entries: position 0 is the home label. Clicking position 5 with a null view must
        // open the programme with nid 2002 and its title.
        assertTrue(SplashTest.waitRunning(() -> menu.getAdapter().getCount() == 8));
        assertEquals(main.getString(R.string.menu_inicio), menu.getAdapter().getItem(0));
        assertEquals("Noticiero Trece", menu.getAdapter().getItem(4));
        assertEquals("Pasapalabra", menu.getAdapter().getItem(7));
        menu.performItemClick(null, 5, 5);
        Intent programa = shadowOf(main).getNextStartedActivity();
        assertEquals(Programa.class.getName(), programa.getComponent().getClassName());
        assertEquals(2002, programa.getLongExtra("nid", 0));
        assertEquals("Festival en Vivo", programa.getStringExtra("Show_Title"));
    }
}
