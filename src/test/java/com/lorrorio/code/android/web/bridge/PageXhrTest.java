/*
 * Robolectric tests of the bridge's xhr. A local HttpServer started before each test serves fixed
 * bodies, the app makes the request away from the test thread, and the xhr helper polls
 * AppTests.lastJs until the answer javascript appears. A JSON body, a text body and a 404 show how
 * each kind of response is handed to the page.
 */
package com.lorrorio.code.android.web.bridge;

import static org.junit.Assert.*;

import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A12: the page's xhr(json) is made by the app; the body or the failure comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PageXhrTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The posted body is echoed into next.json, which proves data was sent as the request
            // body. Any other path gets 404 with no body (length -1).
            String path = x.getRequestURI().getPath(), sent = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The newline after "stop": is absent from the expected answer, so line breaks in a
            // body do not reach the page.
            byte[] body = path.equals("/next.json") ? ("{\"stop\":\n\"" + sent + "\", \"next\": [3, 7]}").getBytes(StandardCharsets.UTF_8)
                    : path.equals("/page.html") ? "<p class=\"a\">Hi</p>\n".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/dir.html") ? "<p>C:\\dir</p>".getBytes(StandardCharsets.UTF_8) : null;
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Plays the page: calls xhr and waits (bounded) for the answer sent back. */
    private static String xhr(GartevanPublicActivity a, String url) throws InterruptedException {
        JoulnativeBridgeWeb page = (JoulnativeBridgeWeb) AppTests.bridge(a);
        page.ready();
        // Read after ready, so javascript loaded by ready itself is not taken for the answer.
        String before = AppTests.lastJs(a);
        page.xhr("{\"url\":\"" + url + "\",\"method\":\"post\",\"data\":\"s12\",\"success\":\"ok\",\"error\":\"ko\"}");
        // Polls every 20 ms at most 250 times, about five seconds, and returns as soon as lastJs
        // changes. On timeout the old value comes back and the caller's assertion fails.
        for (int i = 0; i < 250 && before.equals(AppTests.lastJs(a)); i++) {
            Thread.sleep(20);
        }
        return AppTests.lastJs(a);
    }

    @Test
    public void xhrAnswersTheBody() throws InterruptedException {
        GartevanPublicActivity a = AppTests.start().get();
        // A JSON body is passed as a literal argument, not as a string.
        assertEquals("javascript:bridge.callbackOnce(\"ok\",{\"stop\":\"s12\", \"next\": [3, 7]})", xhr(a, base + "/next.json"));
    }

    @Test
    public void xhrEscapesHtmlAndAnswersFailuresToError() throws InterruptedException {
        GartevanPublicActivity a = AppTests.start().get();
        // A non-JSON body is passed as a quoted string, with its quotes and backslashes escaped
        // and its trailing newline dropped.
        assertEquals("javascript:bridge.callbackOnce(\"ok\",\"<p class=\\\"a\\\">Hi</p>\")", xhr(a, base + "/page.html"));
        assertEquals("javascript:bridge.callbackOnce(\"ok\",\"<p>C:\\\\dir</p>\")", xhr(a, base + "/dir.html"));
        // A 404 answers the error callback with no argument.
        assertEquals("javascript:bridge.callbackOnce(\"ko\")", xhr(a, base + "/missing.json"));
    }
}
