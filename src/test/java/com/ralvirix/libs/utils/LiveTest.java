/*
 * Robolectric tests for the live side of an atcode, against the platform server. setUp starts the
 * festival socket under the tag LiveTest and waits for the subscribed event. tearDown stops the
 * socket with the same tag and resets the server's clock offset. The tests check that pushed
 * events reach their receivers, that poll orders get answers, that HistoryManager merges live
 * events into its cached history, and that SyncTime stores the server's clock offset.
 */
package com.ralvirix.libs.utils;

import android.content.Context;

import com.ralvirix.libs.SyncTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The live side: the atcode's socket, its history and the server's clock. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    private Context context;
    private PlatformServer server;
    private SocketSingleton socket;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        context = RuntimeEnvironment.getApplication();
        ApiCalls.mClient = null;
        ApiCalls.BASE_URL = null;
        ApiCalls.initClient(context);
        socket = SocketSingleton.getInstance("festival");
        AtomicReference<String> subscribed = new AtomicReference<>();
        // The receiver is registered before start so the subscribed event cannot be missed.
        socket.setEventReceiver(SocketSingleton.EVENT_SUBSCRIBED, subscribed::set);
        socket.start("LiveTest");
        assertTrue(Ui.waitFor(() -> subscribed.get() != null, 20000));
    }

    @After
    public void tearDown() {
        // stop takes the same tag that start used.
        socket.stop("LiveTest");
        server.setClockOffset(0);
    }

    @Test
    public void pushedEventReachesItsReceiverAndAnOrderIsActedOn() throws Exception {
        AtomicReference<String> section = new AtomicReference<>();
        AtomicReference<String> results = new AtomicReference<>();
        socket.setEventReceiver("sh_section", section::set);
        socket.setEventReceiver("poll_answered_response2", results::set);
        // The server pushes sh_section to the socket while the poll order goes the other way; the
        // wait below needs both answers.
        server.push("festival", "sh_section", new JSONObject().put("section", "ranking"));
        socket.sendOrder("poll_answered2", new JSONObject().put("atcode", "festival").put("id", "encuesta-1").put("result", "1")
                .put("timing", new JSONObject().put("vote", 1).put("offset", 0)).toString());
        assertTrue(Ui.waitFor(() -> section.get() != null && results.get() != null, 15000));
        // Receivers get the event as a JSON string whose args field holds the pushed data.
        assertEquals("ranking", new JSONObject(section.get()).getJSONObject("args").getString("section"));
        JSONObject chosen = new JSONObject(results.get()).getJSONObject("args").getJSONArray("answers").getJSONObject(1);
        // The answer at index 1 comes back at 100 percent and marked selected.
        assertEquals(100, chosen.getInt("percentage"));
        assertTrue(chosen.getBoolean("selected"));
    }

    @Test
    public void historyLoadsAndMergesALiveEvent() throws Exception {
        HistoryManager history = HistoryManager.getInstance("festival", context);
        AtomicReference<JSONArray> loaded = new AtomicReference<>();
        // Event types are given as one comma-separated string.
        history.updateHistory("sh_text_command,sh_img,sh_poll2", new HistoryManager.HistoryCallback() {
            @Override
            public void onFinishRequest(JSONArray array) {
                loaded.set(array);
            }

            @Override
            public void onFailureRequest(String failure) {
            }
        });
        assertTrue(Ui.waitFor(() -> loaded.get() != null, 15000));
        assertEquals(5, loaded.get().length());
        // The value -2 means the receiver has not been called yet.
        AtomicInteger replaced = new AtomicInteger(-2);
        history.setEventReceiver("sh_text_command", null, (command, previous) -> replaced.set(previous));
        // This event reuses historyId h1, so it replaces an entry rather than adding one. The
        // receiver reports previous 0, the length stays 5, and the new text is last, at index 4.
        server.push("festival", "sh_text_command", new JSONObject().put("historyId", "h1").put("text", "Puertas abiertas hasta las 23"));
        assertTrue(Ui.waitFor(() -> replaced.get() != -2, 15000));
        assertEquals(0, replaced.get());
        JSONArray merged = history.getHistoryFromCache();
        assertEquals(5, merged.length());
        assertEquals("Puertas abiertas hasta las 23", merged.getJSONObject(4).getJSONObject("data").getString("text"));
    }

    @Test
    public void syncTimeGivesTheServersOffset() {
        // The server clock is set 300000 ms, which is five minutes, ahead.
        server.setClockOffset(300000);
        SyncTime syncTime = new SyncTime();
        syncTime.Sync(context, "festival");
        assertTrue(Ui.waitFor(() -> syncTime.syncTimeFinished, 15000));
        // A fresh SyncTime reads the offset, so the value was stored outside the instance that
        // synced. The 2000 ms tolerance allows for request time.
        assertEquals(300000, new SyncTime().getServerOffset(context, "festival"), 2000);
    }
}
