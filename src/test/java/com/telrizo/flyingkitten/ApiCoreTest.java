/*
 * Tests ApiCore.ApiRequest against a local ApiServer and against broken servers, and tests
 * ApiCore.checkError directly. executeAgainst routes the JVM's HTTP proxy to the server's port,
 * runs one request, then stops the server. The request's callbacks store their outcome in the
 * shared fields, which each test reads afterwards.
 */
package com.telrizo.flyingkitten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.ApiServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCoreTest {
    /**
     * The request asks for id 4. The same string is later compared with FKexception.url.
     */
    static final String URL = ApiCore.HOST_ADDRESS + "utils.getData?id=4&v=" + ApiCore.API_VER;
    /**
     * Hold the outcome of the last request. error is cleared between runs; result is not.
     */
    JSONObject result;
    Exception error;

    void executeAgainst(ApiServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port));
        new ApiCore.ApiRequest(URL) {
            @Override
            void onSuccess(JSONObject root) {
                result = root;
            }

            @Override
            void onError(Exception e) {
                error = e;
            }
        }.execute();
        // Runs only after execute returns. The assertions read result and error straight away, so
        // they rely on execute having called back before returning.
        server.stop();
    }

    @Test
    public void executeHandsAnswerToOnSuccess() throws Exception {
        executeAgainst(new ApiServer(Map.of("4", "link")));
        assertNull(error);
        assertEquals("link", result.getString("response"));
    }

    @Test(timeout = 20000)
    public void executeHandsErrorsToOnError() throws Exception {
        // Id 4 is absent, so the server answers with error 100 and "Invalid id". The test expects
        // these to reach onError as an FKexception.
        executeAgainst(new ApiServer(Map.of("5", "link")));
        FKexception e = (FKexception) error;
        assertEquals("Invalid id", e.getMessage());
        assertEquals(URL, e.url.toString());

        error = null;
        // This server is stopped before the request is made, so nothing is listening on its port.
        ApiServer stopped = new ApiServer(Map.of("4", "link"));
        stopped.stop();
        executeAgainst(stopped);
        assertTrue(error instanceof NullPointerException);
        assertNull(result);

        error = null; // the body breaks off
        // Reuses the freed port. The fake reply announces nine bytes of body but sends only "{"
        // and then closes the socket.
        ServerSocket socket = new ServerSocket(stopped.port);
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                client.getOutputStream().write("HTTP/1.1 200 OK\nContent-Length: 9\n\n{".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        long start = System.currentTimeMillis();
        executeAgainst(stopped);
        // The truncated body must fail within 9 seconds, well inside the 20-second test timeout.
        assertTrue(System.currentTimeMillis() - start < 9000);
        assertTrue(error instanceof NullPointerException);
    }

    @Test
    public void checkErrorThrowsOnlyForAnError() throws Exception {
        ApiCore.checkError(new JSONObject("{\"response\": \"link\"}"), null);
        // An error field holding an empty string is expected not to throw, just like a plain
        // response.
        ApiCore.checkError(new JSONObject("{\"error\": \"\"}"), null);
        try {
            ApiCore.checkError(new JSONObject("{\"error\": 5}"), null);
            fail();
        } catch (FKexception e) {
            assertEquals(5, e.error_code);
            assertEquals("Error in api", e.getMessage());
        }
    }
}
