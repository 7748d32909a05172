/*
 * Drives two custom views with synthetic touch events under Robolectric: a LockableScrollView
 * whose scrolling is switched off and then on, and a PermeableLayout laid over a clickable view.
 * Each test attaches its views to the activity and idles the main looper so layout runs. It then
 * dispatches touch events and checks either the scroll offset or a click flag.
 */
package com.lorrorio.code.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** U5: a locked LockableScrollView ignores drags; a PermeableLayout lets taps reach what lies beneath. */
@RunWith(RobolectricTestRunner.class)
public class TouchViewsJobTest {
    /**
     * An activity built and taken through setup() to resumed. JUnit creates a new test instance
     * for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void lockedScrollViewIgnoresScrolls() {
        LockableScrollView scroll = new LockableScrollView(activity);
        View tall = new View(activity);
        // A 5000 px child inside a 500 px tall scroll view leaves 4500 px to scroll, so the 300 px
        // drag has room to move it.
        tall.setMinimumHeight(5000);
        scroll.addView(tall);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(-1, 500));
        // Runs the pending layout pass; without it the views have no size, and the scroll check
        // would pass even with no lock.
        shadowOf(Looper.getMainLooper()).idle();

        scroll.setScrollable(false);
        drag(scroll);
        // The same drag is expected to leave the locked view at offset 0 and to move the view once
        // it is unlocked.
        assertEquals(0, scroll.getScrollY());
        scroll.setScrollable(true);
        drag(scroll);
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void permeableLayoutPassesTouchesThrough() {
        FrameLayout root = new FrameLayout(activity);
        View beneath = new View(activity);
        // An array, because a lambda cannot assign to a local variable but can change an array
        // element.
        boolean[] clicked = {false};
        beneath.setOnClickListener(v -> clicked[0] = true);
        PermeableLayout over = new PermeableLayout(activity);
        // Clickable, so it would normally take the touch itself; the test shows that the tap still
        // reaches the view beneath.
        over.setClickable(true);
        root.addView(beneath, new FrameLayout.LayoutParams(-1, -1));
        // Added last, so it lies on top and is offered the touch first.
        root.addView(over, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The click may be posted to the looper instead of run at once, so the looper is idled
        // before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);
    }

    private static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger goes from y 400 to 100 in five 60 px moves, 10 ms apart. Moving the finger up
        // raises scrollY.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 400 - 60 * i, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
