/*
 * Applies window insets to a view's margins. hookWindowInsets forwards a view's inset callbacks to
 * the implementer's onApplyWindowInsets, which can delegate to the default helpers. These helpers
 * copy system bar insets into the margins on the sides chosen by a bit mask and pass the insets on
 * unconsumed.
 */
package com.lorrorio.code.android.main;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public interface JoulWindowInsetManager {

    /**
     * Side flags are single bits meant to be OR-ed together; e.g. TOP | BOTTOM is 0x05 and sets
     * only the top and bottom margins.
     */
    int TOP = 0x01;
    int RIGHT = 0x02;
    int BOTTOM = 0x04;
    int LEFT = 0x08;

    WindowInsets onApplyWindowInsets(View v, WindowInsets insets);

    default void hookWindowInsets(final View view) {

        // Below API 20 no listener is attached, so the view keeps its margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {

                    return JoulWindowInsetManager.this.onApplyWindowInsets(v, insets);
                }
            });
        }
    }

    default WindowInsets onApplyWindowInsetsSystemBars(final View v, final WindowInsets insets) {

        return onApplyWindowInsetsSystemBar(v, insets, TOP | RIGHT | BOTTOM | LEFT);
    }

    default WindowInsets onApplyWindowBottomInsetsSystemBar(final View v, final WindowInsets insets) {

        return onApplyWindowInsetsSystemBar(v, insets, BOTTOM);
    }

    default WindowInsets onApplyWindowInsetsSystemBar(final View v, final WindowInsets insets, final int band) {

        // The view's layout params must be MarginLayoutParams or this cast fails; sides not in
        // band keep their current margins.
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        // API 30 and later read the systemBars() insets, while older versions use the system
        // window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Insets i = insets.getInsets(WindowInsets.Type.systemBars());
            if ((band & TOP) > 0) {
                mlp.topMargin = i.top;
            }
            if ((band & RIGHT) > 0) {
                mlp.rightMargin = i.right;
            }
            if ((band & BOTTOM) > 0) {
                mlp.bottomMargin = i.bottom;
            }
            if ((band & LEFT) > 0) {
                mlp.leftMargin = i.left;
            }
        } else {
            if ((band & TOP) > 0) {
                mlp.topMargin = insets.getSystemWindowInsetTop();
            }
            if ((band & RIGHT) > 0) {
                mlp.rightMargin = insets.getSystemWindowInsetRight();
            }
            if ((band & BOTTOM) > 0) {
                mlp.bottomMargin = insets.getSystemWindowInsetBottom();
            }
            if ((band & LEFT) > 0) {
                mlp.leftMargin = insets.getSystemWindowInsetLeft();
            }
        }
        // Setting the params again makes the view lay itself out with the new margins.
        v.setLayoutParams(mlp);
        return insets;
    }
}
