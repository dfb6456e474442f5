/*
 * Robolectric tests for the recipes sections: the grid of sections, paged section lists with a
 * "Ver más" footer, recipe details with a favourites toggle, search, the live pager's recipe card
 * and recovery after a page that fails. setUp starts the platform and recipes servers, broadcasts
 * connectivity and opens the main activity, and tearDown destroys it after each test. Helpers move
 * around by the visible texts of the drawer, grid and lists, and read recipe titles straight from
 * the adapter's JSON. They poll with Ui.waitFor, while more() drives the main looper task by task
 * so that the next page can arrive.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.InteractiveClientTest;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.VivoPagerAdapter;
import com.ralvirix.libs.utils.AtcodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.PlatformServer;
import standin.RecipesServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipes sections of the interactive client, opened from festival's side menu, against the recipes stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AtcodeManager.currentAtcode = "UNDEFINED";
        PlatformServer.start();
        RecipesServer.start();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller = InteractiveClientTest.openMain();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // Takes each test's activity through pause, stop and destroy before the next test opens a
        // new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void gridOpensASectionWithMoreAndARecipesDetail() throws Exception {
        ShowFragmentSeccionRecetas carnes = openSection("Carnes");
        // The first page holds ten recipes. more() waits for twelve, so the second page adds two,
        // and position 11 is the last of those.
        assertEquals(10, carnes.mAdapter.getCount());
        more(carnes);
        // After the last page the "Ver más" footer is gone.
        assertEquals(0, carnes.mRecetasListView.getFooterViewsCount());
        assertEquals("Empanadas salteñas", title(carnes, 11));
        // Position 0 is the first recipe. Its detail shows the add label because it is not a
        // favourite yet.
        tapRecipe(carnes, 0);
        ShowFragmentRecetaDetalle detalle = (ShowFragmentRecetaDetalle) current();
        assertTrue(Ui.waitFor(() -> "Milanesa napolitana".equals(text(detalle.getView(), R.id.receta_title)), 5000));
        assertEquals("Agregar a favoritos", text(detalle.getView(), R.id.receta_add_favorite));
    }

    @Test
    public void reopeningASectionShowsEachRecipeOnce() throws Exception {
        ShowFragmentSeccionRecetas pastas = openSection("Pastas");
        main.onBackPressed();
        pastas = openSection("Pastas");
        // The section is opened twice, and the whole list is compared as a string, so a second
        // load must not append the first load's rows again.
        assertEquals("[Ñoquis de papa, Ravioles de verdura, Tallarines con tuco]", titles(pastas).toString());
        main.onBackPressed();
        ShowFragmentSeccionRecetas carnes = openSection("Carnes");
        more(carnes);
        tapRecipe(carnes, 0);
        main.onBackPressed();
        // Back from a detail must return the same fragment instance, reloaded to its first ten
        // rows with the footer back, not the twelve rows it had before.
        assertTrue(Ui.waitFor(() -> current() == carnes && loaded(carnes), 5000));
        assertEquals(10, titles(carnes).size());
        assertEquals(1, carnes.mRecetasListView.getFooterViewsCount());
    }

    @Test
    public void searchShowsTheMatchingRecipesOrNone() {
        openMenu("Recetas");
        ShowFragmentRecetasSearch search = search("papas");
        assertTrue(Ui.waitFor(() -> search.mAdapter != null, 5000));
        // Comparing the list's string checks both the order and the number of matches.
        assertEquals("[Vacío al horno con papas, Pastel de papas, Ñoquis de papa, Ensalada rusa]", titles(search.mAdapter).toString());
        main.onBackPressed();
        ShowFragmentRecetasSearch none = search("sushi");
        // A search with no matches shows the no-data layout and its message instead of a list.
        assertTrue(Ui.waitFor(() -> none.mLayoutNoData.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Sin recetas", none.mTextNodata.getText().toString());
    }

    @Test
    public void favouritesAddedFromTheDetailShowInMisFavoritasAndCanBeRemoved() {
        ShowFragmentSeccionRecetas carnes = openSection("Carnes");
        // Adds the first two Carnes recipes as favourites, going back each time and waiting for
        // the section to reload before the next tap.
        for (int i = 0; i < 2; i++) {
            tapRecipe(carnes, i);
            View detalle = current().getView();
            assertTrue(Ui.waitFor(() -> "Agregar a favoritos".equals(text(detalle, R.id.receta_add_favorite)), 5000));
            detalle.findViewById(R.id.receta_add_favorite).performClick();
            main.onBackPressed();
            assertTrue(Ui.waitFor(() -> current() == carnes && loaded(carnes), 5000));
        }
        openMenu("Mis Favoritas");
        ShowFragmentSeccionRecetas favoritas = (ShowFragmentSeccionRecetas) current();
        // Mis Favoritas uses the same section fragment class under its own title.
        assertEquals("Mis Favoritas", favoritas.getFragmentTitle());
        assertTrue(Ui.waitFor(() -> favoritas.mAdapter != null, 5000));
        assertEquals("[Milanesa napolitana, Bife de chorizo a la parrilla]", titles(favoritas).toString());
        tapRecipe(favoritas, 0);
        View detalle = current().getView();
        // For a saved recipe the label reads "Quitar". Clicking it removes the recipe, so only the
        // second favourite is left after going back.
        assertTrue(Ui.waitFor(() -> "Quitar de favoritos".equals(text(detalle, R.id.receta_add_favorite)), 5000));
        detalle.findViewById(R.id.receta_add_favorite).performClick();
        main.onBackPressed();
        assertTrue(Ui.waitFor(() -> current() == favoritas && favoritas.mAdapter != null, 5000));
        assertEquals("[Bife de chorizo a la parrilla]", titles(favoritas).toString());
    }

    @Test
    public void livePagersRecipeCardShowsTheRecipe() {
        // The pager is made anew as the history and the socket come in: the card is turned to each time.
        assertTrue(Ui.waitFor(() -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            VivoPagerAdapter adapter = pager == null ? null : (VivoPagerAdapter) pager.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each pass turns to any page whose history event is sh_card, so the card stays
                // current even right after the pager is rebuilt. The wait ends once the pager's
                // texts include the title in upper case.
                if (adapter.getHistoryItems().optJSONObject(i).optString("event").equals("sh_card") && pager.getCurrentItem() != i) {
                    pager.setCurrentItem(i);
                }
            }
            return adapter != null && InteractiveClientTest.texts(pager).contains("MILANESA NAPOLITANA");
        }, 15000));
    }

    @Test
    public void aPageThatFailsLeavesNoSpinnerAndIsAskedForAgain() throws Exception {
        ShowFragmentSeccionRecetas carnes = openSection("Carnes");
        String url = MainActivity.RECETAS_URL;
        // The static URL is saved and put back in finally, so a failed assertion cannot leave
        // later tests pointed at an address where requests fail.
        MainActivity.RECETAS_URL = "http://localhost:1/";
        try {
            carnes.loadMoreView.performClick();
            // loaded() going true shows the spinner is gone even though the page failed. The next
            // more() still reaches twelve rows, so the same page is asked for again.
            assertTrue(Ui.waitFor(() -> loaded(carnes), 5000));
        } finally {
            MainActivity.RECETAS_URL = url;
        }
        more(carnes);
        assertEquals("Empanadas salteñas", title(carnes, 11));
    }

    /**
     * Taps "Ver más" and waits for the next page. The page's smooth scroll posts itself on every frame
     * until the list moves, and here frames run back to back inside one idle(): tasks run one at a
     * time, and once the page is in a touch stops the scroll, as a finger does.
     */
    private static void more(ShowFragmentSeccionRecetas section) throws InterruptedException {
        section.loadMoreView.performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued main-looper tasks one at a time, and sleeps 20 ms when the queue is empty so
        // that background responses can come in. It stops at 12 rows or after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; section.mAdapter.getCount() < 12 && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        // The cancel is sent after the loop and before the count is checked, so on a timeout the
        // assertion fails here with the scroll already stopped.
        section.mRecetasListView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(12, section.mAdapter.getCount());
    }

    /** Taps the side-menu entry with this title. */
    private void openMenu(String title) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Clicks every row whose texts include the title, not only the first. performItemClick
        // gets the position as both the position and the id.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (InteractiveClientTest.texts(row).contains(title)) {
                drawer.performItemClick(row, i, i);
            }
        }
        // The condition never holds and the result is ignored, so this only gives the click 100 ms
        // to take effect.
        Ui.waitFor(() -> false, 100);
    }

    /** Submits a search from the search widget. */
    private ShowFragmentRecetasSearch search(String query) {
        main.onQueryTextSubmit(query);
        assertTrue(Ui.waitFor(() -> current() instanceof ShowFragmentRecetasSearch, 5000));
        return (ShowFragmentRecetasSearch) current();
    }

    /** Opens the recipes' grid from the side menu and taps this section's tile. */
    private ShowFragmentSeccionRecetas openSection(String name) {
        openMenu("Recetas");
        assertTrue(Ui.waitFor(() -> main.findViewById(R.id.recetas_grid) != null
                && InteractiveClientTest.texts(main.findViewById(R.id.recetas_grid)).contains(name), 5000));
        GridView grid = (GridView) main.findViewById(R.id.recetas_grid);
        // The child index is where the name falls in the grid's text list. This only lines up if
        // each tile adds exactly one text, in grid order.
        grid.getChildAt(InteractiveClientTest.texts(grid).indexOf(name)).performClick();
        assertTrue(Ui.waitFor(() -> current() instanceof ShowFragmentSeccionRecetas && loaded((ShowFragmentSeccionRecetas) current()), 5000));
        return (ShowFragmentSeccionRecetas) current();
    }

    /** The list has its first page and no request is pending. */
    private static boolean loaded(ShowFragmentSeccionRecetas section) {
        // Any of the three being false keeps the callers polling. A null getView() covers a
        // fragment whose view is not created yet.
        return section.getView() != null && section.mAdapter != null && section.mCustomHeaders.getChildCount() == 0;
    }

    private void tapRecipe(ShowFragmentSeccionRecetas section, int position) {
        // The row is built fresh from the adapter and clicked directly, so only a click listener
        // on the row view itself reacts.
        section.mAdapter.getView(position, null, section.mRecetasListView).performClick();
        Ui.waitFor(() -> false, 100);
    }

    private Fragment current() {
        // Tests compare this by identity to check that going back returned the same fragment
        // instance.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static List<String> titles(ShowFragmentSeccionRecetas section) {
        return titles(section.mAdapter);
    }

    private static List<String> titles(RecetasListViewAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(title(adapter, i));
        }
        return titles;
    }

    private static String title(ShowFragmentSeccionRecetas section, int position) {
        return title(section.mAdapter, position);
    }

    private static String title(RecetasListViewAdapter adapter, int position) {
        // Titles come from the adapter's backing JSON array under the "titulo" key, not from the
        // drawn row.
        return adapter.mRecetasList.optJSONObject(position).optString("titulo");
    }

    private static String text(View root, int id) {
        // Gives null when there is no view yet or the id is absent, so the equals checks inside
        // the waits stay false instead of throwing.
        TextView view = root == null ? null : (TextView) root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
