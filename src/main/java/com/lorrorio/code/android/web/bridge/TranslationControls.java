package com.lorrorio.code.android.web.bridge;

import android.view.View;
import android.widget.FrameLayout;

import com.lorrorio.code.android.main.LayoutTransitionAnimatorManager;
import com.lorrorio.code.lib.json.JsonSpawn;

/**
 * Target margins for a translation, read from JSON. Valid when x, y or both are given.
 */
public class TranslationControls implements JsonSpawn {

    private static final long serialVersionUID = 2015876470110965015L;
    public String x, y;
    public Long duration;

    public TranslationControls() {
    }

    @Override
    public boolean isValid() {
        return !(x == null && y == null);
    }

    /**
     * Initialize a translation animation of the specified view
     *
     * @param affectedView  View to animate.
     * @param pixelRatio Pixel ratio for non-percent values; percentages refer to the width of the view.
     * @return The animator used for the translation
     */
    public LayoutTransitionAnimatorManager initializeAnimation(View affectedView, float pixelRatio) {
        // The view's params must be FrameLayout.LayoutParams, otherwise the cast throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) affectedView.getLayoutParams();

        int currentX = params.leftMargin;
        int currentY = params.topMargin;

        // An axis left null keeps its current margin. Percentages on both axes refer to the view's
        // width.
        int destX = x != null ? LayoutControls.computePixel(x, affectedView.getWidth(), pixelRatio) : params.leftMargin;
        int destY = y != null ? LayoutControls.computePixel(y, affectedView.getWidth(), pixelRatio) : params.topMargin;

        // A null or negative duration is stored back into the field as 0.
        if (duration == null || duration < 0)
            duration = 0L;

        LayoutTransitionAnimatorManager manager = LayoutTransitionAnimatorManager.lazyGetAnimatorForView(affectedView);
        manager.initialize(currentX, destX, currentY, destY, duration);

        return manager;
    }
}
