/*
 * Animates a view's position inside a FrameLayout by driving its margins from a ValueAnimator. A
 * caller gets the per-view manager from lazyGetAnimatorForView, calls initialize with start and
 * end coordinates and a duration, and then calls start. On each frame, the animator interpolates a
 * LayoutPosition, and onAnimationUpdate writes it into the view's FrameLayout.LayoutParams.
 * Managers are shared through a static map keyed by view, which attach and detach events keep in
 * step. initialize must run before start, or start only logs a warning.
 */
package com.lorrorio.code.android.main;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Acts as its own update listener. start registers this instance on the current ValueAnimator, and
 * initialize unregisters it from the previous one, so only the latest animator moves the view.
 */
public class LayoutTransitionAnimatorManager implements ValueAnimator.AnimatorUpdateListener {
    private static final Logger log = Logger.getLogger(LayoutTransitionAnimatorManager.class.getName());

    /**
     * Immutable integer pair used as the animated value; x and y become the left and top margins.
     */
    public static class LayoutPosition {
        public final int x,y;

        public LayoutPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Copies the coordinates of another position; it dereferences previous, so a null argument
         * throws NullPointerException.
         */
        public LayoutPosition(LayoutPosition previous) {
            this(previous.x, previous.y);
        }
    }

    /**
     * Holds one manager per view while the view is attached to a window; entries are removed on
     * detach and restored on reattach.
     */
    protected static final Map<View,LayoutTransitionAnimatorManager> animators = new HashMap<View, LayoutTransitionAnimatorManager>();

    final protected View view;
    /**
     * Null until the first initialize, and replaced by each later initialize.
     */
    ValueAnimator animator;
    float density;

    private LayoutTransitionAnimatorManager(View v) {
        this.view = v;
    }

    /**
     * Returns the same manager for the same view on every call while the view is attached, so a
     * new initialize() replaces
     * that view's earlier animation.
     */
    public static LayoutTransitionAnimatorManager lazyGetAnimatorForView(View v) {
        Map<View,LayoutTransitionAnimatorManager> animators = LayoutTransitionAnimatorManager.animators;
        LayoutTransitionAnimatorManager am = animators.get(v);
        if (am==null) {
            final LayoutTransitionAnimatorManager created = new LayoutTransitionAnimatorManager(v);
            // The listener is registered once, when the manager is created. Afterwards, attach
            // re-inserts this same manager and detach drops the map entry, so a lookup while the
            // view is detached builds a new manager with its own listener.
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    LayoutTransitionAnimatorManager.animators.put(view, created);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    LayoutTransitionAnimatorManager.animators.remove(view);
                }
            });
            am = created;
            // Stored right away, even if v is not yet attached, so repeated calls before
            // attachment still return this manager.
            animators.put(v, am);
        }
        return am;
    }

    public void initialize(final int xStart, final int xEnd, final int yStart, final int yEnd, long duration) {
        if (animator!=null) {
            // Unhooks this listener from the previous animator so that animator no longer writes
            // margins; the previous animator itself is not cancelled here.
            animator.removeUpdateListener(this);
        }
        LayoutPosition start = new LayoutPosition(xStart,yStart),
                end = new LayoutPosition(xEnd,yEnd);

        animator = ValueAnimator.ofObject(new TypeEvaluator<LayoutPosition>() {

            @Override
            public LayoutPosition evaluate(float r, LayoutPosition startValue, LayoutPosition endValue) {

                // Linear interpolation truncated to int. For start (0,0), end (100,50) and
                // fraction 0.25 it gives (25,12), because 12.5 truncates toward zero.
                return new LayoutPosition(
                        (int)(startValue.x + r * (endValue.x-startValue.x)),
                        (int)(startValue.y + r * (endValue.y - startValue.y)));
            }

        }, start, end);
        // ValueAnimator durations are in milliseconds.
        animator.setDuration(duration);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        LayoutPosition p = (LayoutPosition) animation.getAnimatedValue();

        // Requires the view's LayoutParams to be FrameLayout.LayoutParams; any other type throws
        // ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = p.x;
        // The right and bottom margins are the params' width and height minus the offset. With
        // width 200 and x 30, the right margin becomes 170.
        layoutParams.rightMargin = layoutParams.width - p.x;
        layoutParams.topMargin = p.y;
        layoutParams.bottomMargin = layoutParams.height-p.y;
        // Reassigning the params makes the view lay out again with the new margins.
        view.setLayoutParams(layoutParams);
    }

    public void start() {

        // The listener is added here rather than in initialize, so an animator that is never
        // started never touches the view. A running animator is left as it is, and the call only
        // logs.
        if (animator==null) {
            log.warning("LayoutTransitionAnimator has not been initialized");
        } else if (!animator.isRunning()) {
            animator.addUpdateListener(this);
            animator.start();
        } else {
            log.warning("LayoutTranslationManager's ValueAnimator is already running");
        }
    }
}
