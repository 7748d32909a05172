/*
 * Checks that a Ticker calls its callback once at resume and once per interval after that, and not
 * at all after pause. It advances the main looper one second at a time and drains the ticker's own
 * thread in between.
 */
package net.gartevan.android.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** U2: a Ticker ticks while resumed and stops when paused. */
@RunWith(RobolectricTestRunner.class)
public class TickerJobTest {
    @Test
    public void ticksAfterResumeAndNoMoreAfterPause() {
        AtomicInteger ticks = new AtomicInteger();
        Ticker ticker = new Ticker(1000, Process.THREAD_PRIORITY_BACKGROUND, ticks::incrementAndGet);

        ticker.resume();
        // resume ticks at once, before any time passes.
        assertEquals(1, ticks.get());
        idleFor(ticker, 2000);
        // Two seconds at a 1000 ms period add two ticks, for 3.
        assertEquals(3, ticks.get());
        ticker.pause();
        idleFor(ticker, 5000);
        assertEquals(3, ticks.get());
        ticker.destroy();
    }

    private static void idleFor(Ticker ticker, long millis) {
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The ticker's handlerThread looper is idled after each second of main-looper time, so
            // work posted there also runs.
            shadowOf(ticker.handlerThread.getLooper()).idle();
        }
    }
}
