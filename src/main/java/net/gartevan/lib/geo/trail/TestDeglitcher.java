/*
 * Runs the deglitcher over a fixed array of positions, collecting its output in res, and offers a
 * compressor that keeps a subset of res. Buckets are SortedTrailWrapper rings, so they accept
 * positions out of time order. Once all positions are processed, bucket 0 is appended to res in
 * logical order. raw must hold at least one position, since raw[0] sets the time zone.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.Constant;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.time.Dayterator;
import net.gartevan.lib.time.TimezoneMapper;

public class TestDeglitcher extends Deglitcher {

    Zenwhere[] raw;
    TrailE6WithOrigin res;

    public TestDeglitcher(Zenwhere[] raw) {
        super(20L, 20, new ArraySetOf<>(TrailOf.class,3), Dayterator.todayfault().setTz(TimezoneMapper.tz(raw[0])));
        this.raw = raw;
        // res has room for one entry per raw position.
        res = new TrailE6WithOrigin(day.midnight(),raw.length);
    }

    @Override
    protected TrailOf makeBucket() {
        return new SortedTrailWrapper(new TrailE6WithOrigin(day.midnight(),maxBucketSize));
    }

    public TestDeglitcher deglitch() {
        for (Zenwhere p : raw) {
            processPos(p,res);
            postProcess();
        }
        // Only the positions still held in bucket 0 are appended, read in time order through the
        // wrapper.
        TrailOf last = buckets.get(0);
        int si = last.size();
        for (int i=0;i<si;i++) {
            res.insertChrono(last.getLatE6(i),last.getLonE6(i),last.getTimestamp(i));
        }
        return this;
    }

    public TrailE6WithOrigin getRes() {
        return res;
    }

    public class Compressor extends PyramidIntersectionTrajectoryCompression {

        TrailOf compressed;

        public Compressor(double epsilon) {
            // res must not be empty, because its first latitude is read here; compressed gets the
            // same capacity as res.
            super(res.getLatE6(0),epsilon,Constant.Compression.MAX_DELTA_BETWEEN_POS);
            compressed = new TrailE6WithOrigin(res.getMidnight(),res.size());
        }

        @Override
        protected long getTimestamp(int index) {
            return res.getTimestamp(index);
        }

        @Override
        protected int getLatE6(int index) {
            return res.getLatE6(index);
        }

        @Override
        protected int getLonE6(int index) {
            return res.getLonE6(index);
        }

        public Compressor compress() {
            // compute returns the indices of res to keep, which are copied in that order with
            // accuracy and provider written as 0.
            int[] inds = compute(0,res.size());
            int l = inds.length;
            int i = 0;
            for (;i<l;i++) {
                compressed.incrementSize();
                compressed.set(i,res.getLatE6(inds[i]),res.getLonE6(inds[i]),res.getTimestamp(inds[i]),(short)0,(byte)0);
            }
            return this;
        }

    }

}
