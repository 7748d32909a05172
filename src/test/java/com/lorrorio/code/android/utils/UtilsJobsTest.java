/*
 * Robolectric tests that use PeriodicStuff, MagicRunnable, Api and Compress the way their callers
 * do. Timed and posted work only runs when a test advances or idles the main looper by hand, so
 * each assertion sees a fixed number of deliveries. The tests share only the application context.
 * Within a test, the order of the add, post, idle and off calls decides what the assertions see.
 */
package com.lorrorio.code.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U2 (PeriodicStuff, MagicRunnable), U3 (Api) and U4 (Compress), from their callers' side. */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void periodicStuffRepeatsItsMessageUntilOff() {
        MessageHandler handler = new MessageHandler(app);
        List<Integer> heard = new ArrayList<>();
        // The message's what is 42 and its period is 100 ms. onMessage records each what it
        // receives and returns the result of add, which is true for an ArrayList, so every message
        // counts as handled.
        PeriodicStuff every100ms = new PeriodicStuff(42, 100) {
            @Override protected boolean onMessage(Message message) { return heard.add(message.what); }
        };
        // The handler must be listening before on() sends the first message, or nothing would be
        // recorded.
        handler.listen(every100ms);

        every100ms.on(handler);
        // Idling 300 ms with a 100 ms period gives exactly three deliveries, each with what 42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of(42, 42, 42), heard);
        every100ms.off(handler);
        // Another 500 ms adds nothing once off has run, so off stops the repeat that is already
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, heard.size());
    }

    @Test
    public void magicRunnableHandsEachQueuedElementToMagic() {
        List<String> done = new ArrayList<>();
        MagicRunnable<String> queue = new MagicRunnable<String>() {
            @Override public void magic(String element) { done.add(element); }
        };
        queue.add("a");
        queue.add("b");
        // run() returns the Runnable that is posted. "c" is added after posting but before the
        // looper idles, and it is still handled in order, so the queue is read when the runnable
        // runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(queue.run());
        queue.add("c");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a", "b", "c"), done);
        assertTrue(queue.isEmpty());
    }

    /**
     * Robolectric hands this binder back from bindService. Appending "!" shows that a call really
     * went through the binder.
     */
    static class EchoBinder extends Binder {
        String echo(String s) { return s + "!"; }
    }

    static class EchoApi extends Api<EchoBinder> {
        boolean connected;
        EchoApi(Intent bindTo) { super(RuntimeEnvironment.getApplication(), bindTo); }
        @Override protected void onConnect() { connected = true; }
        /**
         * Returns null until isReady, so the test can tell a connected Api from one still waiting.
         */
        String echo(String s) { return isReady() ? binder.echo(s) : null; }
    }

    @Test
    public void apiIsReadyOnlyOnceItsServiceIsConnected() {
        ComponentName service = new ComponentName(app, "com.example.EchoService");
        // Robolectric's shadow application returns the EchoBinder for any bindService aimed at
        // this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new EchoBinder());

        EchoApi api = new EchoApi(new Intent().setComponent(service));
        // The connection is delivered on the main looper, so right after construction the Api is
        // not ready yet.
        assertNull(api.echo("hi"));
        // Idling delivers the connection, which runs onConnect and makes binder usable.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.connected);
        assertEquals("hi!", api.echo("hi"));
    }

    @Test
    public void compressZipsFilesThatReadBack() throws IOException {
        File dir = app.getFilesDir();
        File a = new File(dir, "a.txt"), b = new File(new File(dir, "sub"), "b.log");
        b.getParentFile().mkdirs();
        Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), new byte[5000]);
        String zip = new File(dir, "out.zip").getPath();

        // The missing path sits between two real files. It is skipped without aborting, so the zip
        // holds two entries. Entries are named by bare file name ("b.log", not "sub/b.log"), as
        // the getEntry lookups show.
        Compress.zip(new String[]{a.getPath(), new File(dir, "missing").getPath(), b.getPath()}, zip);
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(2, z.size());
            assertEquals("first", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertArrayEquals(new byte[5000], z.getInputStream(z.getEntry("b.log")).readAllBytes());
        }
    }
}
