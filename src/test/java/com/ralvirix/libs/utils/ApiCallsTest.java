/*
 * Robolectric tests that send the platform's HTTP calls to a local PlatformServer and check both
 * the callbacks and the static state that MetadataManager and ApiCalls keep afterwards. Each
 * request gets its own Answer, which records whichever callback fires first and lets the test
 * block until one does. setUp rebuilds the shared ApiCalls client before every test. The
 * registration test depends on the server keeping the registered user between two calls.
 */
package com.ralvirix.libs.utils;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;
import testsupport.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The platform's HTTP jobs: metadata, registration, failures, external files. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    /** Records what a request called back with. */
    static class Answer extends AsyncHttpClientIamat.AsyncHttpResponseHandler implements AtcodeManager.StringCallback {
        /**
         * Volatile because the callbacks are written on the client's thread while await polls them
         * from the test thread.
         */
        volatile String success;
        volatile String failure;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(String response, Throwable error) {
            failure = response;
        }

        /**
         * Both callback interfaces write the same two fields, so one recorder works for raw HTTP
         * calls and for manager-level calls alike.
         */
        @Override
        public void onFinishRequest(String status) {
            success = status;
        }

        @Override
        public void onFailureRequest(String status) {
            failure = status;
        }

        /**
         * Returns false if neither field is set within 15000 ms, so asserting on it makes a hung
         * request fail the test instead of blocking it.
         */
        boolean await() {
            return Ui.waitFor(() -> success != null || failure != null, 15000);
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        // ApiCalls keeps its client and base URL in static fields, so both are cleared before
        // initClient to stop one test's setup from carrying into the next.
        PlatformServer.start();
        context = RuntimeEnvironment.getApplication();
        ApiCalls.mClient = null;
        ApiCalls.BASE_URL = null;
        ApiCalls.initClient(context);
    }

    @Test
    public void metadataByAtcodeTakesTheHostAndTheLoginFlags() {
        ApiCalls.BASE_URL = "http://LOCALHOST:8090/";
        Answer answer = new Answer();
        MetadataManager.getAndParseMetadataByAtcodes(context, "congreso", answer);
        assertTrue(answer.await());
        // BASE_URL was set to a differently written host, so this passes only if the metadata
        // response replaced it with the server's host.
        assertEquals(PlatformServer.HOST, ApiCalls.BASE_URL);
        assertTrue(MetadataManager.isLoginNecessary("congreso"));
        assertFalse(MetadataManager.atcodeAllowSkip.get("congreso"));
        assertEquals(7L, (long) MetadataManager.atcodeNewVersion.get("congreso"));
    }

    @Test
    public void metadataByTagListsTheTagsAtcodes() throws Exception {
        Answer answer = new Answer();
        MetadataManager.getAndParseMetadataByTag(context, "festivales", answer);
        assertTrue(answer.await());
        // The tag's response lists exactly one atcode.
        assertEquals(1, new JSONObject(answer.success).getJSONArray("atcodes").length());
        assertTrue(MetadataManager.atcodesReceived.contains("festival"));
        assertFalse(MetadataManager.isLoginNecessary("festival"));
        assertTrue(MetadataManager.anonymous);
        assertNull(MetadataManager.getAtcodeMetadata("congreso"));
    }

    @Test
    public void registeredUserComesBackInLaterMetadata() throws Exception {
        JSONObject twitter = new JSONObject().put("id", 4242).put("id_str", "4242").put("name", "Paula Ríos")
                .put("screen_name", "paurios").put("description", "Fanática del folklore");
        Answer registered = new Answer();
        UserDataManager.registerSocialNet("twitter", twitter, null, context, registered);
        assertTrue(registered.await());
        Answer metadata = new Answer();
        MetadataManager.getAndParseMetadataByAtcodes(context, "festival", metadata);
        assertTrue(metadata.await());
        // The response nests the registered user's profile under user, then data.
        JSONObject user = new JSONObject(metadata.success).getJSONObject("user").getJSONObject("data");
        assertEquals("Paula Ríos", user.getString("name"));
        assertEquals("paurios", user.getString("twitter"));
        assertFalse(MetadataManager.anonymous);
    }

    @Test
    public void httpFailuresReachOnFailureWithTheirStatus() {
        Answer missing = new Answer();
        ApiCalls.get("atcode/desconocido", null, missing);
        Answer outdated = new Answer();
        ApiCalls.get("atcode/clasico", null, outdated);
        // Both requests are started before either is awaited, so they run at the same time.
        // Because && stops early, a timeout on the first request skips the second wait, and the
        // test fails either way.
        assertTrue(missing.await() && outdated.await());
        // On failure the recorder holds the HTTP status code as a string.
        assertEquals("404", missing.failure);
        assertEquals("403", outdated.failure);
    }

    @Test
    public void externalGzippedFileArrivesUnzipped() throws Exception {
        Answer answer = new Answer();
        // getExternalUrl takes a complete URL rather than a path relative to BASE_URL.
        ApiCalls.getExternalUrl(PlatformServer.HOST + "files/fixture.json.gz", null, answer);
        assertTrue(answer.await());
        assertEquals("Torneo Apertura", new JSONObject(answer.success).getJSONArray("tournaments").getJSONObject(0).getString("name"));
    }
}
