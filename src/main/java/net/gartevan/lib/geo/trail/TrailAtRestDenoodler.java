package net.gartevan.lib.geo.trail;

import net.gartevan.lib.geo.LocationProvider;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;

/**
 * Detects stretches of a trail where the device is at rest but the positions wander
 * around ("noodles"), and replaces those positions with the barycenter of their
 * neighbours, using moving windows of decreasing size.
 */
public class TrailAtRestDenoodler extends BoxE6Impl {

    /**
     * s is the trail size. Window bounds are [movingWindowStartIncluded, movingWindowEndExcluded).
     */
    final int s;
    final TrailE6WithOrigin from;
    final int movingWindowSize;
    int movingWindowStartIncluded, movingWindowEndExcluded;
    final byte code;
    final short acc;
    /**
     * dist and moving are rings of the window's movingWindowSize-1 gaps between consecutive
     * positions.
     */
    final double[] dist;
    /**
     * Number of noodly windows containing each position. A position i lies in at most min(i+1,
     * s-i) windows, so smoothe's averaging range stays within [0, s).
     */
    final int[] noodleCount;
    final boolean[] moving;
    // Sum of the distances between consecutive positions within the moving window.
    double sumDist;

    private TrailAtRestDenoodler(TrailE6WithOrigin from, int movingWindowSize) {
        s = from.size;
        if (movingWindowSize>s) {
            // A window larger than the trail is rejected.
            throw new IllegalArgumentException();
        }
        this.from = from;
        this.movingWindowSize = movingWindowSize;
        movingWindowEndExcluded = movingWindowSize;
        code = (byte)LocationProvider.NOT_MOVING_POLATION.ordinal();
        acc = 0;
        dist = new double[movingWindowSize-1];
        moving = new boolean[dist.length];
        noodleCount = new int[from.size];
    }

    boolean forward() {
        if (movingWindowEndExcluded<s) {
            movingWindowStartIncluded++;
            movingWindowEndExcluded++;
            return true;
        }
        return false;
    }

    /**
     * Calls noodly exactly once per window, in order, because noodly slides its distance ring and
     * sumDist incrementally.
     */
    void noodleCount() {
        do {
            if (noodly()) {
                for (int i=movingWindowStartIncluded;i<movingWindowEndExcluded;i++) {
                    noodleCount[i]++;
                }
            }
        } while (forward());
    }

    TrailE6WithOrigin smoothe() {
        TrailE6WithOrigin res = new TrailE6WithOrigin(from.midnight, s);
        int i = 0;
        for (;i<s;i++) {
            // half-width of the averaging neighbourhood around the center pos
            int half = noodleCount[i] -1;
            if (half>0) {
                res.setRelative(i, baryLat(i,half),baryLon(i,half),baryTime(i,half));
            } else {
                res.setRelative(i,
                    from.getLatE6(i),
                    from.getLonE6(i),
                    from.getTimestampRelativeToMidnight(i));
            }
        }
        res.setSize(s);
        return res;
    }

    /**
     * Repeatedly smoothes at-rest stretches with shrinking moving windows and compresses
     * the result, as long as the trail keeps getting shorter.
     * @param provided the trail to denoodle
     * @return the denoodled trail, which may be the provided one
     */
    public static TrailE6WithOrigin denoodle(TrailE6WithOrigin provided) {
        TrailE6WithOrigin from = provided;
        TrailE6WithOrigin to = from;
        int size;
        do {
            size = to.size();
            // Window sizes run 128, 115, 103, 92, … while above 3. Windows larger than the trail
            // are skipped.
            int leniencyCount = 128;
            while (leniencyCount>3) {
                if (leniencyCount>to.size()) {
                    leniencyCount = (int)(0.9*leniencyCount);
                    continue;
                }
                TrailAtRestDenoodler denoodler = new TrailAtRestDenoodler(to,leniencyCount);
                denoodler.noodleCount();
                TrailE6WithOrigin br = denoodler.smoothe();
                // shrinks the moving window by 10%
                leniencyCount = (int)(0.9*leniencyCount);
                from = to;
                to = br;
            }
            to.compress();
        } while (to.size()<size);
        return to;
    }

    protected int baryLat(int c, int half) {
        int from = c - half;
        int to = c + half + 1;
        long sum = 0L;
        for (int i=from;i<to;i++) {
            sum+=this.from.getLatE6(i);
        }
        // Sums are taken in long so adding many E6 coordinates cannot overflow int.
        return (int)(sum/(1L+2*half));
    }

    protected int baryLon(int c, int half) {
        int from = c - half;
        int to = c + half + 1;
        long sum = 0L;
        for (int i=from;i<to;i++) {
            sum+=this.from.getLonE6(i);
        }
        return (int)(sum/(1L+2*half));
    }

    protected int baryTime(int c, int half) {
        // Smoothing moves only coordinates; the center's time is kept.
        return this.from.getTimestampRelativeToMidnight(c);
    }

    /**
     * @return false if the window is moving.
     */
    boolean noodly() {
        int i=0;
        if (movingWindowStartIncluded==0) {
            // The first window computes all gaps. Later windows replace only the oldest gap.
            for (;i<movingWindowEndExcluded-1;i++) {
                double dis = EarthE6.meters(
                        from.getLatE6(i),from.getLonE6(i),from.getLatE6(i+1),from.getLonE6(i+1));
                dist[i]=dis;
                sumDist+=dis;
                // Metres times 1000 over the time difference must exceed 2 to count as moving. A
                // zero time difference gives Infinity (moving), or NaN (not moving) when the
                // distance is also 0.
                moving[i]=(1000*dis)/(from.getTimestampRelativeToMidnight(i+1)-from.getTimestampRelativeToMidnight(i)) > 2.0;
            }
        } else {
            // Example: window 4, three gaps: at start 1, ring slot 0 drops gap 0-1 and takes gap
            // 3-4.
            int pivot = (movingWindowStartIncluded-1) % dist.length;
            int before = movingWindowEndExcluded-2;
            int toadd = movingWindowEndExcluded-1;
            // slide the window: the oldest distance is replaced by the newest one
            sumDist-=dist[pivot];
            double dis = EarthE6.meters(
                    from.getLatE6(before),from.getLonE6(before),from.getLatE6(toadd),from.getLonE6(toadd));
            dist[pivot]=dis;
            sumDist+=dis;
            moving[pivot]=(1000*dis)/(from.getTimestampRelativeToMidnight(toadd)-from.getTimestampRelativeToMidnight(before)) > 2.0;
        }
        for (i=0;i<moving.length;i++) {
            if (moving[i]) {
                return false;
            }
        }
        // Inverted extremes so the first expandBoxToInclude sets the box.
        reset(
                90*1000*1000,-90*1000*1000,
                180*1000*1000,-180*1000*1000);
        for (i=movingWindowStartIncluded;i<movingWindowEndExcluded;i++) {
            expandBoxToInclude(from.getLatE6(i),from.getLonE6(i));
        }
        double p = perimeter();
        double s = (from.getTimestampRelativeToMidnight(movingWindowEndExcluded-1)-from.getTimestampRelativeToMidnight(movingWindowStartIncluded))/1000.;
        // Noodly when the path length exceeds the box perimeter times the larger of p/345 and the
        // mean speed over the window.
        return sumDist > p*Math.max(p/345., sumDist/s);
    }

}
