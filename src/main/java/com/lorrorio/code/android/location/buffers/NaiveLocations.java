/*
 * Keeps a time-sorted set of position estimates with running statistics updated on each accepted
 * add: an ascending list of accuracies with its median, and a latitude/longitude bounding box with
 * its perimeter. The perimeter getters widen or shrink that perimeter by eight median accuracies.
 * The clone methods build new instances filtered by accuracy, or by count and time span.
 */
package com.lorrorio.code.android.location.buffers;

import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class NaiveLocations
extends
    TimeSortedLocations {

    private static final long serialVersionUID = 7972887682469271856L;

    protected BoundingBox box;
    protected float perimeter;
    /**
     * Element at index size/2 of accuracies, e.g. the 20 in [5, 10, 20, 40]; stays 0 while no
     * added point has an accuracy.
     */
    protected float medianAccuracy;
    protected final ArrayList<Float> accuracies = new ArrayList<Float>();

    public NaiveLocations() {

        super();
    }

    NaiveLocations(final TimeSortedLocations o) {

        this();
        for (final TrailPositionEstimate l: o) {
            add(l);
        }
    }

    NaiveLocations(final TimeSortedLocations o, final float maxAccuracy) {

        this();
        for (final TrailPositionEstimate l: o) {
            if (l.hasAccuracy() && l.getAccuracy() < maxAccuracy) {
                add(l);
            }
        }
    }

    @Override
    public boolean add(final TrailPositionEstimate e) {

        // Statistics change only when the parent set accepts the element.
        final boolean add = super.add(e);
        if (add) {
            if (e.hasAccuracy()) {
                final Float a = Float.valueOf(e.getAccuracy());
                accuracies.add(getAccuracyInsertionIndex(a), a);
                medianAccuracy = accuracies.get(accuracies.size() / 2);
            }
            if (box == null) {
                box = new BoundingBox(
                    e.getLatitude(),
                    e.getLatitude(),
                    e.getLongitude(),
                    e.getLongitude());
            } else {
                if (box.expandToInclude(e.getLatitude(), e.getLongitude())) {
                    // The perimeter is recomputed only when expandToInclude returns true, so with
                    // a single point it stays 0.
                    perimeter = box.perimeter();
                }
            }
        }
        return add;
    }

    public float getPerimeterOfBlurredBoundingBox() {

        // Example: perimeter 100 and median accuracy 20 give max(100, 160) = 160, while the
        // narrowed form gives max(0, 100 - 160) = 0.
        return Math.max(perimeter, getMedianAccuracy() * 8f);
    }

    public float getPerimeterOfBoundingBoxNarrowed() {

        return Math.max(0f, perimeter - getMedianAccuracy() * 8f);
    }

    public NaiveLocations accuracyFilteredClone(final float maxAccuracy) {

        return new NaiveLocations(this, maxAccuracy);
    }

    /**
     * Walks from the end of the iteration order and measures the span from that last timestamp.
     * Example: timestamps 1000, 2000 and 3000 with maxSpan 1500 keep 3000 and 2000. Running out of
     * elements, an empty set included, ends the walk through NoSuchElementException.
     */
    public NaiveLocations sizeAndTimeFilteredClone(final int maxCount, final long maxSpan) {

        final LinkedList<TrailPositionEstimate> sorted = new LinkedList<TrailPositionEstimate>(this);
        final NaiveLocations locs = new NaiveLocations();
        try {
            TrailPositionEstimate l = sorted.removeLast();
            final Long last = l.getTimestamp();
            int count = 0;
            while (count < maxCount && last - l.getTimestamp() < maxSpan) {
                locs.add(l);
                ++count;
                l = sorted.removeLast();
            }
        } catch (final NoSuchElementException e) {
        }
        return locs;
    }

    public float getBestAccuracy() {

        return accuracies.get(0);
    }

    public float getWorstAccuracy() {

        return accuracies.get(accuracies.size() - 1);
    }

    /**
     * A linear scan returns the first index whose value is not smaller, which keeps accuracies
     * ascending, so index 0 holds the best (smallest) value.
     */
    private int getAccuracyInsertionIndex(final float accuracy) {

        final int size = accuracies.size();
        int i = 0;
        while (i < size && accuracy > accuracies.get(i)) {
            ++i;
        }
        return i;
    }

    public float getMedianAccuracy() {

        return medianAccuracy;
    }
}
