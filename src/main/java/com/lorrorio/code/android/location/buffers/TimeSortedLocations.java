/*
 * Adds accuracy trimming and bounding-box construction to a time-sorted set of position estimates.
 * Each box starts from the first element and is widened by the rest, and an empty set makes the
 * box builders throw NullException.
 */
package com.lorrorio.code.android.location.buffers;

import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.Iterator;

public class TimeSortedLocations
extends
    TimeSortedSet<TrailPositionEstimate> {

    private static final long serialVersionUID = -6728968225290275264L;

    /**
     * Removes through the iterator every element whose accuracy is at or above maxAccuracy, and
     * returns whether anything was removed.
     */
    public boolean trimAccuracies(final float maxAccuracy) {

        final Iterator<TrailPositionEstimate> it = iterator();
        boolean found = false;

        while (it.hasNext()) {
            if (it.next().getAccuracy() >= maxAccuracy) {
                it.remove();
                found = true;
            }
        }
        return found;
    }

    public static BoundingBox getBoundingBox(final TimeSortedLocations l) throws NullException {

        final Iterator<TrailPositionEstimate> it = l.iterator();
        final BoundingBox box;
        TrailPositionEstimate e;

        if (it.hasNext()) {
            e = it.next();
            // The first point seeds a zero-size box that later points widen.
            box = new BoundingBox(
                e.getLatitude(),
                e.getLatitude(),
                e.getLongitude(),
                e.getLongitude());
        } else {
            throw new NullException();
        }

        while (it.hasNext()) {
            e = it.next();
            box.expandToInclude(e.getLatitude(), e.getLongitude());
        }

        return box;
    }

    /**
     * The instance forms delegate to the static versions on this set.
     */
    public BoundingBox getBoundingBox() throws NullException {

        return getBoundingBox(this);
    }

    public static BoundingBox getBoundingBoxWithAccuracies(final TimeSortedLocations l)
    throws
        NullException {

        final Iterator<TrailPositionEstimate> it = l.iterator();
        final BoundingBox box;
        TrailPositionEstimate e;

        if (it.hasNext()) {
            e = it.next();
            // Each point contributes the box FlatSphericalEarth.box builds from it and its
            // accuracy, so the result covers the union of those boxes rather than the bare points.
            box = FlatSphericalEarth.box(e, e.getAccuracy());
        } else {
            throw new NullException();
        }

        while (it.hasNext()) {
            e = it.next();
            box.expandToInclude(FlatSphericalEarth.box(e, e.getAccuracy()));
        }

        return box;
    }

    public BoundingBox getBoundingBoxWithAccuracies() throws NullException {

        return getBoundingBoxWithAccuracies(this);
    }
}
