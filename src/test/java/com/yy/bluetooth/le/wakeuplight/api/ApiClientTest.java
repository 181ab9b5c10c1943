/*
 * Sends real HTTP requests through ApiClient and turns each asynchronous callback into a Reply the
 * test can inspect. The first test queries the Phone rule's stub server for stories and parses
 * them with ResponseParser. The second starts its own local server to produce an error status, a
 * body that is not JSON and a JSON array, and then a port with nothing listening; each must end in
 * onFailure. Every callback must arrive on the main thread.
 */
package com.yy.bluetooth.le.wakeuplight.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yy.bluetooth.le.wakeuplight.Phone;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Records the one callback a request gets, and whether it came on the main thread. */
    private static class Reply implements ApiCallback {
        /**
         * Set by onSuccess; stays null when the request fails.
         */
        JSONObject response;
        /**
         * Set by onFailure; null until a failure arrives.
         */
        Integer failure;
        /**
         * Holds where the most recent callback ran.
         */
        boolean onMainThread;

        @Override
        public void onSuccess(JSONObject response, RequestParams params) {
            this.response = response;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFailure(int statusCode) {
            failure = statusCode;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Rule
    public Phone phone = new Phone();

    private Reply request(APIConfig.API api, RequestParams params) throws Exception {
        Reply reply = new Reply();
        ApiClient.getInstance().request(api, params, reply);
        // A real-time deadline of 15 seconds, because the request runs on other threads outside
        // the shadowed looper.
        long end = System.currentTimeMillis() + 15000;
        while (reply.response == null && reply.failure == null) {
            assertTrue("no callback from " + api, System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Each pass runs what is queued on the main looper, so a callback posted there is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.onMainThread);
        return reply;
    }

    @Test
    public void getStorysReturnsOnlyTheStoriesNewerThanLastUpdateDate() throws Exception {
        RequestParams params = Utils.buildCommonParams();
        params.put("albumCode", "002");
        params.put("lastUpdateDate", "2015-03-01");

        ResponseResult result = Utils.parseResponse(request(APIConfig.API.GetStorys, params).response);

        assertTrue(result.isSuccess());
        ArrayList<Media> stories = ResponseParser.parseMediaList(result.getJsonData());
        assertEquals(2, stories.size());
        assertEquals("002002", stories.get(0).code);
        assertEquals("002003", stories.get(1).code);
        for (Media story : stories) {
            assertEquals("002", story.albumCode);
            assertTrue(story.releaseDate.compareTo("2015-03-01") > 0);
            assertTrue(story.url.startsWith(phone.server.getUrl()));
            // Parsed stories are not yet saved, so their ids stay at the default 0.
            assertEquals(0, story.id);
        }
        // The rule field is itself a JSON array string and is parsed again here.
        assertEquals(1000, new org.json.JSONArray(stories.get(1).rule).getJSONObject(0).getInt("point"));
    }

    @Test
    public void errorStatusBodyNotAJsonObjectAndNoServerAreFailures() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // CheckVersion gets a 500 status; GetMusics gets HTML, GetStorys a JSON array, and all
            // other paths a JSON object.
            int status = path.equals("/CheckVersion") ? 500 : 200;
            byte[] body = (path.equals("/GetMusics") ? "<html>busy</html>" : path.equals("/GetStorys") ? "[]" : "{\"resultCode\":1}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            // Requests that follow go to this local server through this property.
            System.setProperty("lightapp.api.url", "http://127.0.0.1:" + http.getAddress().getPort());
            Reply serverError = request(APIConfig.API.CheckVersion, new RequestParams());
            assertEquals(Integer.valueOf(500), serverError.failure);
            assertNull(serverError.response);
            // request() returns only after a callback, so a null response here means the
            // unparsable body ended in onFailure.
            assertNull(request(APIConfig.API.GetMusics, new RequestParams()).response);
            assertNull(request(APIConfig.API.GetStorys, new RequestParams()).response);
        } finally {
            http.stop(0);
        }

        int closedPort;
        // The socket is opened and closed at once, leaving a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("lightapp.api.url", "http://127.0.0.1:" + closedPort);
        // A refused connection must also end in onFailure on the main thread.
        assertNull(request(APIConfig.API.GetSleepMusic, new RequestParams()).response);
    }
}
