/*
 * A ScrollView whose scrolling can be switched off at runtime through setScrollable. When locked,
 * it neither intercepts touches from its children nor accepts an initial ACTION_DOWN itself, so
 * the gesture goes to the children or beyond. When unlocked, both calls go to ScrollView
 * unchanged.
 */
package com.lorrorio.code.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    /**
     * Defaults to true, so the view behaves as a plain ScrollView until it is locked.
     */
    protected boolean isScrollable = true;

    public LockableScrollView(Context context) {
        super(context);
        this.init();
    }

    public LockableScrollView(Context context, AttributeSet attr) {
        super(context,attr);
        this.init();
    }

    public LockableScrollView(Context context, AttributeSet attr, int defStyle) {
        super(context,attr,defStyle);
        this.init();
    }

    protected void init() {
        // Marks the view as drawing nothing of its own, so the framework can skip its onDraw.
        this.setWillNotDraw(true);
    }

    public void setScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
    }

    /**
     * Returns true for a scrollable view
     */
    public boolean isScrollable() {
        return isScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN while locked means this view does not claim the
                // gesture, so the rest of that gesture is not sent to it; other actions still
                // reach ScrollView.
                if (isScrollable) {
                    return super.onTouchEvent(ev);
                } else {
                    return isScrollable;
                }
            default:
                return super.onTouchEvent(ev);
        }
    }

    // Prevent scroll view to eat touch events of its children
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScrollable) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
