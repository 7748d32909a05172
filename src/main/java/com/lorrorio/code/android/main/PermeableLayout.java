/*
 * A FrameLayout that never consumes touches reaching its own onTouchEvent, so a touch that no
 * child handles passes on to the views behind it.
 */
package com.lorrorio.code.android.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.logging.Logger;

/**
 * A FrameLayout that returns false to onTouchEvent, effectively allowing click through-ability
 */
public class PermeableLayout extends FrameLayout {
    private static final Logger log = Logger.getLogger(PermeableLayout.class.getName());

    public PermeableLayout(Context context) {
        super(context);
    }

    public PermeableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermeableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Children still receive events through normal dispatch; only this layout's own handling
        // declines them.
        return false;
    }
}
