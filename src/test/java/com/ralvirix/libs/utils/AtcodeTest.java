/*
 * Robolectric tests that load atcode data from the platform server through the library's static
 * helpers. AtcodeMultitone fetches an atcode's info for a callback and keeps it for
 * getAtcodeFromCache. AtcodeManager.updateAtcodeFromServer fills the agenda, tracks, header colour
 * and location. getBitmapFromID resolves media ids into bitmaps or image views. Each test resets
 * the static ApiCalls client first, so every test starts from the same state.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvirix.libs.models.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The atcode's info and its media, from the platform. */
@RunWith(RobolectricTestRunner.class)
public class AtcodeTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        context = RuntimeEnvironment.getApplication();
        // ApiCalls keeps its client and base URL in static fields; both are cleared before
        // initClient so a value left by another test is not reused.
        ApiCalls.mClient = null;
        ApiCalls.BASE_URL = null;
        ApiCalls.initClient(context);
    }

    @Test
    public void atcodeInfoLoadsAndStaysCached() {
        AtomicReference<JSONClasses.Atcode> loaded = new AtomicReference<>();
        // The failure callback does nothing, so a failed request shows up as the wait below timing
        // out.
        AtcodeMultitone.getInstance("festival").getAtcode(context, new AtcodeMultitone.AtcodeCallback() {
            @Override
            public void onFinishRequest(JSONClasses.Atcode atcode) {
                loaded.set(atcode);
            }

            @Override
            public void onFailureRequest(String failure) {
            }
        });
        assertTrue(Ui.waitFor(() -> loaded.get() != null, 15000));
        assertEquals("Festival de Música en Vivo", loaded.get().fullname);
        assertTrue(loaded.get().menu.get(4) instanceof Menu.RankingMenuItem);
        assertEquals("friends", ((Menu.RankingMenuItem) loaded.get().menu.get(4)).parameters.types.get(1).route);
        // Reads from the cache without a callback, which proves the info loaded above was stored.
        assertEquals("Lucía Ferreyra", AtcodeMultitone.getInstance("festival").getAtcodeFromCache(context).people[0].name);
    }

    @Test
    public void atcodeInfoSetsStylesLocationAndAgenda() {
        // The point is cleared first so the wait below can only succeed on the point this update
        // sets.
        AtcodeManager.setAtCodePoint(null);
        ApiCallsTest.Answer answer = new ApiCallsTest.Answer();
        AtcodeManager.updateAtcodeFromServer(context, "congreso", answer);
        // await blocks until updateAtcodeFromServer answers; the agenda and tracks are checked
        // straight after it.
        assertTrue(answer.await());
        assertEquals(3, AtcodeManager.getAgenda().size());
        assertEquals("Diego Salvatierra", AtcodeManager.getAgenda().get(2).getSpeaker().getName());
        assertEquals("C8781E", AtcodeManager.getTracks().get(1).getExtra());
        // The style thread sets the colours, then the point.
        assertTrue(Ui.waitFor(() -> AtcodeManager.getAtCodePoint() != null, 15000));
        assertEquals("#1E3A5F", AtcodeManager.headerColor);
        assertEquals(-34.5817, AtcodeManager.getAtCodePoint().latitude, 1e-6);
        assertEquals("agenda", AtcodeManager.currentEvent);
        assertEquals("congreso", AtcodeManager.currentAtcode);
    }

    @Test
    public void mediaByIdFromDataUriUrlAndRelativeSrc() {
        AtcodeManager.currentAtcode = "festival";
        AtomicReference<Bitmap> inline = new AtomicReference<>();
        AtomicReference<Bitmap> fromUrl = new AtomicReference<>();
        // The same call serves two media ids, one answered inline and one fetched from a URL; with
        // a null view, the bitmap goes to the callback.
        AtcodeManager.getBitmapFromID(context, "logo-festival", null, inline::set);
        AtcodeManager.getBitmapFromID(context, "escenario-principal", null, fromUrl::set);
        ImageView relative = new ImageView(context);
        // This overload puts the image into the given ImageView instead of a callback.
        AtcodeManager.getBitmapFromID(context, "mapa-predio", relative);
        assertTrue(Ui.waitFor(() -> inline.get() != null && fromUrl.get() != null && relative.getDrawable() != null, 20000));
        assertEquals(8, inline.get().getWidth());
        assertEquals(16, fromUrl.get().getWidth());
        assertEquals(16, relative.getDrawable().getIntrinsicWidth());
        // The URL-loaded media is stored in the festival shared preferences under media_ followed
        // by its id.
        assertNotNull(Utilities.loadStringFromSharedPrefs(context, "festival", "media_escenario-principal"));
    }
}
