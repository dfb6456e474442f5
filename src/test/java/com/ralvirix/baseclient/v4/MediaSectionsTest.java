/*
 * Robolectric tests that open the main activity and pick side-menu entries for the fixture, a
 * YouTube channel and playlist, and the news feed, then check what the lists and detail screens
 * show. One more test parses an RSS string directly. Before each test the current atcode is reset,
 * the local platform and YouTube servers are started and a connectivity change is broadcast. List
 * contents are read through the adapters and polled with Ui.waitFor until the expected texts
 * appear, and taps go through the helpers below.
 */
package com.ralvirix.baseclient.v4;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.fragments.RssReader;
import com.ralvirix.libs.utils.AtcodeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlatformServer;
import standin.YoutubeServer;
import testsupport.Ui;

import static com.ralvirix.baseclient.v4.InteractiveClientTest.openMain;
import static com.ralvirix.baseclient.v4.InteractiveClientTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The festival atcode's fixture, YouTube and news-feed entries, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MediaSectionsTest {

    @Before
    public void setUp() throws Exception {
        AtcodeManager.currentAtcode = "UNDEFINED";
        PlatformServer.start();
        YoutubeServer.start();
        // The broadcast is sent sticky, so receivers registered after this point, once the
        // activity opens, still get it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The texts of every row the list's adapter makes, shown or scrolled off. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The condition also guards against a missing list or adapter, so the result is empty
        // until the list exists and the polling callers keep waiting instead of throwing. getView
        // with a null convertView builds a fresh row for every position, so rows scrolled off
        // screen are read too, along with any header or footer rows the adapter counts.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static boolean listShows(MainActivity main, int listId, String... wanted) {
        // containsAll ignores order and repeats: every wanted string only has to occur in some
        // row, within 10000 ms.
        return Ui.waitFor(() -> rows((ListView) main.findViewById(listId)).containsAll(Arrays.asList(wanted)), 10000);
    }

    private static boolean screenShows(MainActivity main, String... wanted) {
        return Ui.waitFor(() -> texts(main.findViewById(R.id.content_frame)).containsAll(Arrays.asList(wanted)), 10000);
    }

    /** Taps the text in the list's first row that holds it: the nearest view around it that takes taps. */
    private static void tap(ListView list, String text) {
        // Rows are built fresh from the adapter rather than taken from the list's children, so a
        // view is only tapped through its own click listener. The list's item-click listener is
        // not used.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (texts(view).contains(text)) {
                // Each pass goes down one level into the first child whose texts contain the
                // target, until a TextView is reached.
                while (!(view instanceof TextView)) {
                    for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                        if (texts(((ViewGroup) view).getChildAt(c)).contains(text)) {
                            view = ((ViewGroup) view).getChildAt(c);
                            break;
                        }
                    }
                }
                // From the matched TextView, climbs toward the row root until it finds a view that
                // has a click listener, and clicks that view.
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
    }

    @Test
    public void fixtureShowsTheTournamentsDatesAndAMatch() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // The menu key's index gives the side-menu position, and selectItem is called directly
        // instead of tapping the drawer.
        main.selectItem(main.mSideMenuList.indexOf("_fixture_torneo"));
        assertTrue(listShows(main, R.id.fixture_listview, "FECHA 1", "14 de marzo", "RIV", "SAN", "2", "1", "Finalizado", "FECHA 2", "21/3 19:15"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerFixture);
        // Index 1 is the pager's second page, whose title names the second tournament.
        assertEquals("Copa del Interior", pager.getAdapter().getPageTitle(1));
        // Tapping the home team's code opens that match's detail, checked below by its heading,
        // full team names, score and status.
        tap((ListView) main.findViewById(R.id.fixture_listview), "RIV");
        assertTrue(screenShows(main, "FECHA 1 | Torneo Apertura | 14 de marzo", "Ribera Unidos", "Sportivo Sanmartino", "2-1", "FINALIZADO",
                "Goles de Ribera Unidos 2 - Sportivo Sanmartino 1"));
        controller.pause().stop().destroy();
    }

    @Test
    public void youtubeListsPagesSearchesAndPlays() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        String more = main.getString(R.string.load_more);
        main.selectItem(main.mSideMenuList.indexOf("canal"));
        assertTrue(listShows(main, R.id.youtube_listview, "Los Alerces - Cierre en el escenario principal", "Zamba de mi esperanza (acústico)", more));
        ListView list = (ListView) main.findViewById(R.id.youtube_listview);
        assertTrue(Ui.waitFor(() -> list.getHeaderViewsCount() == 1, 5000));
        // The count is one header, the first page's three videos and one load-more row: 1 + 3 + 1
        // = 5.
        assertEquals(1 + 3 + 1, list.getAdapter().getCount());
        tap(list, more);
        assertTrue(listShows(main, R.id.youtube_listview, "Balderrama (acústico)", more));
        tap(list, more);
        assertTrue(listShows(main, R.id.youtube_listview, "La previa: entrevista con Lucía Ferreyra"));
        // The last page leaves no load-more row, so the count is the header plus seven videos: 1 +
        // 7 = 8.
        assertEquals(1 + 7, list.getAdapter().getCount());

        main.onQueryTextSubmit("acústico");
        // equals, unlike containsAll, checks order and that no other text appears in any row. Each
        // match gives three texts (title, description, date), so exactly two matching videos are
        // expected.
        assertTrue(Ui.waitFor(() -> rows((ListView) main.findViewById(R.id.youtube_listview))
                .equals(Arrays.asList("Zamba de mi esperanza (acústico)", "Lucía Ferreyra en guitarra y voz, en el escenario acústico.", "2015-03-14",
                        "Balderrama (acústico)", "Los Alerces, versión acústica en la prueba de sonido.", "2015-03-13")), 10000));

        main.selectItem(main.mSideMenuList.indexOf("acusticos"));
        assertTrue(listShows(main, R.id.youtube_listview, "Zamba de mi esperanza (acústico)", "Balderrama (acústico)", more));
        ListView playlist = (ListView) main.findViewById(R.id.youtube_listview);
        tap(playlist, more);
        assertTrue(listShows(main, R.id.youtube_listview, "La previa: entrevista con Lucía Ferreyra"));

        // A package is registered under the YouTube app's name in the shadow package manager. The
        // tap must then start an intent that carries the video id in a vnd.youtube URI and targets
        // that package.
        PackageInfo youtubeApp = new PackageInfo();
        youtubeApp.packageName = "com.google.android.youtube";
        shadowOf(main.getPackageManager()).installPackage(youtubeApp);
        tap(playlist, "Balderrama (acústico)");
        Intent played = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.youtube:fstBalder5", played.getDataString());
        assertEquals("com.google.android.youtube", played.getPackage());
        controller.pause().stop().destroy();
    }

    @Test
    public void feedListsTheItemsAndOpensOnesDetailWithItsVideos() {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        main.selectItem(main.mSideMenuList.indexOf("noticias"));
        assertTrue(listShows(main, R.id.rss_listview, "Los Alerces cerraron la primera noche", "Cómo llegar al predio el domingo",
                "Se agregó una fecha acústica", "Sat, 14 Mar 2015 18:30:00 -0300"));
        tap((ListView) main.findViewById(R.id.rss_listview), "Cómo llegar al predio el domingo");
        // texts returns a list, and List.toString starts with "[", so the check is on the web
        // view's first text.
        assertTrue(Ui.waitFor(() -> texts(main.findViewById(R.id.rss_webview)).toString()
                .startsWith("[La entrada es por Av. Sarmiento 2704, puerta 3."), 10000));

        // Back returns to the feed list. Tapping an item's description text, not its title, must
        // also open its detail with its related videos.
        main.onBackPressed();
        assertTrue(listShows(main, R.id.rss_listview, "Los Alerces cerraron la primera noche"));
        tap((ListView) main.findViewById(R.id.rss_listview), "Dos horas de show y un cierre con Zamba de mi esperanza.");
        assertTrue(screenShows(main, "Los Alerces cerraron la primera noche", "Solo de batería de Martín Quiroga", "Zamba de mi esperanza (acústico)"));
        controller.pause().stop().destroy();
    }

    @Test
    public void feedItemWithoutAnImageKeepsItsDescription() {
        // parseRss is given the XML directly. An item with no image must still yield one item,
        // with its description unchanged.
        ArrayList<RssReader.RssItem> items = new RssReader("http://localhost:8090/files/noticias.xml").parseRss(
                "<rss><channel><item><title>Sin foto</title><description>Solo texto.</description></item></channel></rss>");
        assertEquals(1, items.size());
        assertEquals("Solo texto.", items.get(0).getDescription());
    }
}
