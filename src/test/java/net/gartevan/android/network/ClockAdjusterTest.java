/*
 * Starts the activity through AppTests and marks its web bridge ready. It then runs a local HTTP
 * server whose /ping handler answers with a time one hour ahead of the local clock and a duration.
 * A NetworkAPI subclass posts to that server, parses the JSON reply and hands ClockAdjuster the
 * server time and that time plus the duration. The test finally reads the last JavaScript sent to
 * the page and checks that the setServerDelta argument is one hour, give or take two seconds.
 */
package net.gartevan.android.network;

import static org.junit.Assert.*;

import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;
import com.lorrorio.code.lib.io.ReadWriteStuff;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A14: a ping answered by a server one hour ahead sets the clock offset, which the page gets. */
@RunWith(RobolectricTestRunner.class)
public class ClockAdjusterTest {

    @Test
    public void pingResponseSetsTheServerDeltaOfThePage() throws Exception {
        GartevanPublicActivity a = AppTests.start().get();
        ((JoulnativeBridgeWeb) AppTests.bridge(a)).ready();
        // Port 0 lets the system choose a free port, which the request URL reads back from
        // server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", x -> {
            // The posted "{}" body is read fully before the reply is written.
            x.getRequestBody().readAllBytes();
            // The body carries "t", the local time plus 3,600,000 ms (one hour), and "d" of 2.
            byte[] body = ("{\"t\":" + (System.currentTimeMillis() + 3_600_000L) + ",\"d\":2}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            // The caller's ping: the server's time when it handled the request, and how long it took.
            new NetworkAPI() {
                @Override
                protected void onResponse(Integer httpCode, InputStream in, boolean faked) {
                    try {
                        PingResponseJson ping = GsonWrapper.get().fromJson(ReadWriteStuff.allLines(in, ""), PingResponseJson.class);
                        // The handling window goes from ping.t to ping.t + ping.d, so 2 ms wide
                        // here.
                        ClockAdjuster.get().onResponse(ping.t, ping.t + ping.d, this);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }.method("POST").url("http://127.0.0.1:" + server.getAddress().getPort() + "/ping").payload("{}").run();
        } finally {
            // Stopping in finally frees the port even when onResponse throws an AssertionError.
            server.stop(0);
        }
        String js = AppTests.lastJs(a), call = "bridge && bridge.setServerDelta && bridge.setServerDelta(";
        assertTrue(js, js.contains(call));
        // Takes the text between "setServerDelta(" and the next ')' and parses it as a long.
        long delta = Long.parseLong(js.substring(js.indexOf(call) + call.length(), js.indexOf(')', js.indexOf(call))));
        // Allows 2,000 ms either way around the one-hour offset the server added.
        assertEquals(3_600_000L, delta, 2_000L);
    }
}
