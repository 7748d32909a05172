/*
 * Presents a fixed-capacity trail as one kept in chronological order, and once it is full stores
 * it as a ring so that a new position does not force the whole array to move. The wrapped trail
 * holds the data in physical slots, and the field from names the slot of the oldest position once
 * the trail is full. Each per-index getter translates its logical index through index before
 * reading the wrapped trail. The six-argument insertChrono writes to the wrapped trail's physical
 * slots directly and hands any evicted position, or one older than a full trail, to the caller's
 * auxdrop trail; the index-based setters on the wrapper itself throw.
 */
package net.gartevan.lib.geo.trail;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.e6.Zenwhere;

public class SortedTrailWrapper implements TrailOf {

    /**
     * from is a physical slot of wrapped. Once the trail is full it holds the oldest position, so
     * logical order runs from there to the last slot and then wraps to slot 0. It starts at 0 and
     * changes only in the full branches of insertChrono.
     */
    protected TrailOf wrapped; protected int from;

    public SortedTrailWrapper(TrailOf wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Maps a logical index to a physical slot and throws for an index at or past the size. Until
     * the trail is full the slots are already in order from 0, so i is returned unchanged.
     */
    protected int index(int i) {
        int s = this.size(); int max = this.capacity();
        if (i>=s) {
            throw new ArrayIndexOutOfBoundsException(i+"/"+s);
        }
        // Example: with size and capacity 4 and from 3, logical 0 is slot 3 and logical 1 is slot
        // 0.
        return max==s ?
            (i + from) % s
            :
            i
        ;
    }

    /**
     * Please provide the preallocated track {@code auxdrop} with at least one available position.
     * <br><br>
     * Attempts to insert the given Pos right into the track while maintaining
     * chronological ordering.
     * @param auxdrop a position lying outside the timespan of the current track, or a position
     * evicted from a full track, makes it here
     */
    @Override
    public boolean insertChrono(final int lat, final int lon, final long time, final short acc, final byte prv, final TrailOf auxdrop) {
        // From here on s and max come from the wrapped trail, and every slot index is physical.
        final int s = wrapped.size(); final int max = wrapped.capacity();
        if (s==0) {
            // The midnight reference is taken from the first position only when the wrapped trail
            // does not have one yet.
            if (wrapped.getMidnight() == 0) {
                setMidnight(lat,lon,time);
            }
            wrapped.set(0, lat, lon, time, acc, prv);
            wrapped.incrementSize();
            return true;
        } else 
        // CASE CATCHING UP TO OLDEST 
        // --------------------------
        // the new pos is younger than any other
        if (time > this.getLastTimestamp()) {
            if (s==max) { // do have a datom at index from, which is tail of ring
                // The ring is full and slot from holds the oldest position. That position goes to
                // auxdrop and its slot takes the new one, then from advances so the new position
                // reads as the last. Example: with capacity 4 and from 1, slot 1 is overwritten
                // and from becomes 2, so the order is slots 2, 3, 0, 1.
                final int ifrom = from;
                auxdrop.insertChrono(wrapped.getLatE6(ifrom), wrapped.getLonE6(ifrom), wrapped.getTimestamp(ifrom), wrapped.getAccuracy(ifrom), wrapped.getLocationProviderCode(ifrom), null);
                wrapped.set(ifrom, lat, lon, time, acc, prv); // max==s
                from = (from+1) % s;
                return true;
            } else {
                // The trail is not full, so its slots are in order from 0 and the new position is
                // appended at slot s.
                wrapped.set(s, lat, lon, time, acc, prv);
                wrapped.incrementSize();
                return true;
            }
        } else 
        // CASE INSERT INCOMPLETE
        // ----------------------
        // insert in the middle of a dataset that is not yet full
        if (s<max) {
            // find gives i0, the slot after which the new position belongs, or a negative value
            // when it is older than all of them; then i1 is 0 and every slot moves.
            final int i0 = wrapped.find(0, s, time);
            final int i1 = i0+1;
            // Moves the s-i1 positions from slot i1 up by one to free slot i1, which needs the
            // spare slot at s that s<max guarantees.
            wrapped.shift(i1, s-i1, i0+2);
            wrapped.set(i1, lat, lon, time, acc, prv);
            wrapped.incrementSize();
            return true;
        } else 
        // CASE INSERT INTO COMPLETE ORDERED TAIL
        // --------------------------------------
        if (from==0) {
            final int i0 = wrapped.find(0, s, time);
            // The trail is full and the position is older than every stored one, so it goes
            // straight to auxdrop and false is returned.
            if (i0<0) {
                auxdrop.insertChrono(lat,lon,time,acc,prv,null);
                return false;
            } else {
                // Example: slots [10,20,30,40], insert 25, so i0 is 1 and i1 is 2. 10 goes to
                // auxdrop and slot 0 takes a copy of 40. The shift moves 30 into slot 3 and slot 2
                // gets 25, giving [40,20,25,30], which reads from slot 1 as 20,25,30,40.
                final int irem = 0; // remove first
                final int i1 = i0+1;
                final int l = s-1;
                auxdrop.insertChrono(wrapped.getLatE6(irem), wrapped.getLonE6(irem), wrapped.getTimestamp(irem), wrapped.getAccuracy(irem), wrapped.getLocationProviderCode(irem), null);
                // The newest position must be copied into the freed slot 0 before the shift below
                // writes over slot l. With from set to 1, slot 0 then reads as the last logical
                // position.
                wrapped.set(0, wrapped.getLatE6(l), wrapped.getLonE6(l), wrapped.getTimestamp(l), wrapped.getAccuracy(l), wrapped.getLocationProviderCode(l));
                from = 1;
                wrapped.shift(i1, l-i1, i0+2);
                wrapped.set(i1, lat, lon, time, acc, prv); // i1 == i0+1
                return true;
            }
        } else 
        // CASE INSERT INTO COMPLETE UNORDERED TAIL
        // ----------------------------------------
        {
            // The ring is full with from above 0. Slots 0 to from-1 hold the newer positions and
            // slots from to s-1 the older ones, so the newer run is searched first.
            int i0 = wrapped.find(0, from, time);
            if (i0<0) {
                // insert at tail?
                i0 = wrapped.find(from, s, time);
                if (i0<0) { // time is older than all positions, going into drop
                    auxdrop.insertChrono(lat,lon,time,acc,prv,null);
                    return false;
                } else {
                    // The oldest position, at slot from, is evicted. The shift of slots 0 to
                    // from-1 up by one then writes over that slot.
                    final int iremove = from;
                    final int i1 = i0+1;
                    auxdrop.insertChrono(wrapped.getLatE6(iremove), wrapped.getLonE6(iremove), wrapped.getTimestamp(iremove), wrapped.getAccuracy(iremove), wrapped.getLocationProviderCode(iremove), null);
                    // i1 == s means the new position follows the end of the older run, so it
                    // belongs at the front of the newer run. Example: [30,40,10,20] with from 2,
                    // insert 25. 10 goes to auxdrop, the shift gives [30,30,40,20], slot 0 gets 25
                    // and from becomes 3, reading 20,25,30,40.
                    if (i1 == s) {
                        wrapped.shift(0, from, 1);
                        wrapped.set(0,lat,lon,time,acc,prv);
                        from = (from+1) % s;
                        return true;
                    } else {
                        // The last slot of the older run is carried into slot 0 as the first of
                        // the newer run, and the older run after i0 moves up one. Example:
                        // [40,50,10,20,30] with from 2, insert 15, so i1 is 3. This gives
                        // [30,40,50,15,20] with from 3, reading 15,20,30,40,50.
                        final int l = s-1;
                        wrapped.shift(0, from, 1);
                        wrapped.set(0, wrapped.getLatE6(l), wrapped.getLonE6(l), wrapped.getTimestamp(l), wrapped.getAccuracy(l), wrapped.getLocationProviderCode(l));
                        wrapped.shift(i1, l-i1, i0+2);
                        wrapped.set(i1, lat, lon, time, acc, prv);
                        from = (from+1) % s;
                        return true;
                    }
                }
            } else {
                // remove @ from, insert @ i0+1!=from
                final int iremove = from;
                final int i1 = i0+1;
                auxdrop.insertChrono(wrapped.getLatE6(iremove), wrapped.getLonE6(iremove), wrapped.getTimestamp(iremove), wrapped.getAccuracy(iremove), wrapped.getLocationProviderCode(iremove), null);
                // The newer-run slots from i1 to from-1 move up one, over the evicted slot.
                // Example: [30,40,10,20] with from 2, insert 35, so i0 is 0. This gives
                // [30,35,40,20] with from 3, reading 20,30,35,40.
                wrapped.shift(i1, from-i1, i0+2);
                from = (from+1) % s;
                wrapped.set(i1, lat, lon, time, acc, prv);
                return true;
            }
        }
    }

    /**
     * Each per-index getter reads the wrapped trail through index, so an index at or past size
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getLatE6(int i) {
        return wrapped.getLatE6(index(i));
    }

    @Override
    public int getLonE6(int i) {
        return wrapped.getLonE6(index(i));
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public int capacity() {
        return wrapped.capacity();
    }

    @Override
    public long getTimestamp(int i) {
        return wrapped.getTimestamp(index(i));
    }

    @Override
    public short getAccuracy(int i) {
        return wrapped.getAccuracy(index(i));
    }

    @Override
    public byte getLocationProviderCode(int i) {
        return wrapped.getLocationProviderCode(index(i));
    }

    @Override
    public float getLatitude(int i) {
        return wrapped.getLatitude(index(i));
    }

    @Override
    public float getLongitude(int i) {
        return wrapped.getLongitude(index(i));
    }

    /**
     * Writes through the wrapper throw; data enters through insertChrono, which writes to the
     * wrapped trail itself.
     */
    @Override
    public void setSize(int s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(int i, int lat, int lon, long t, short acc, byte prv) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shift(int start, int datomsBehindFrom, int to) {
        throw new UnsupportedOperationException();
    }

    /**
     * Bounding-box values do not depend on order, so they are delegated without index mapping.
     */
    @Override
    public int getMinLatE6() {
        return wrapped.getMinLatE6();
    }

    @Override
    public int getMaxLatE6() {
        return wrapped.getMaxLatE6();
    }

    @Override
    public int getMinLonE6() {
        return wrapped.getMinLonE6();
    }

    @Override
    public int getMaxLonE6() {
        return wrapped.getMaxLonE6();
    }

    @Override
    public void computeBox() {
        wrapped.computeBox();
    }

    @Override
    public double getValueForClipping(int i) {
        return wrapped.getValueForClipping(index(i));
    }

    @Override
    public int getTimestampRelativeToMidnight(int i) {
        return wrapped.getTimestampRelativeToMidnight(index(i));
    }

    @Override
    public long getMidnight() {
        return wrapped.getMidnight();
    }

    @Override
    public void setMidnight(long ms) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRelative(int i, int lat, int lon, int dt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDistanceTravelled(int i) {
        return wrapped.getDistanceTravelled(index(i));
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }

    @Override
    public Zenwhere makePos(int i) {
        return wrapped.makePos(index(i));
    }

    /**
     * These overrides run the interface defaults on this wrapper, so any index they pass to this
     * wrapper's getters is taken as logical.
     */
    @Override
    public boolean equalsAt(int index, int lat, int lon, long t) {
        return TrailOf.super.equalsAt(index, lat, lon, t);
    }

    @Override
    public void eraseFirst(int drops) {
        TrailOf.super.eraseFirst(drops);
    }

    @Override
    public int find(int from, int to, long t) {
        return TrailOf.super.find(from, to, t);
    }

    @Override
    public long getFirstTimestamp() {
        return TrailOf.super.getFirstTimestamp();
    }

    @Override
    public long getLastTimestamp() {
        return TrailOf.super.getLastTimestamp();
    }

    @Override
    public int getLastTimestampRelativeToMidnight() {
        return TrailOf.super.getLastTimestampRelativeToMidnight();
    }

    @Override
    public void incrementSize() {
        TrailOf.super.incrementSize();
    }

    @Override
    public int insertChrono(int x, int y, long t) {
        return TrailOf.super.insertChrono(x, y, t);
    }

    @Override
    public boolean isClippingBasedOnDistance() {
        return TrailOf.super.isClippingBasedOnDistance();
    }

    @Override
    public boolean isEmpty() {
        return TrailOf.super.isEmpty();
    }

    @Override
    public PosE6 makeLastPos() {
        return TrailOf.super.makeLastPos();
    }

    @Override
    public Zenwhere makeLastZenwhere() {
        // Returns the result of makeLastPos as a Zenwhere.
        return TrailOf.super.makeLastPos();
    }

    @Override
    public void readExternal(ObjectInput s) {
        // Every Throwable, including a checked IOException, is rethrown unchanged through
        // sneakyThrow, because this override declares no checked exception.
        try {
            TrailOf.super.readExternal(s);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void removeAtIndex(int i) {
        TrailOf.super.removeAtIndex(i);
    }

    @Override
    public void setAbsolute(int i, int x, int y, long t) {
        TrailOf.super.setAbsolute(i, x, y, t);
    }

    @Override
    public void setMidnight(int lat, int lon, long t) {
        TrailOf.super.setMidnight(lat, lon, t);
    }

    @Override
    public boolean shiftMidnight(long ms) {
        return TrailOf.super.shiftMidnight(ms);
    }

    @Override
    public boolean swapIndex(int a, int b) {
        return TrailOf.super.swapIndex(a, b);
    }

    @Override
    public long timeSpan() {
        return TrailOf.super.timeSpan();
    }

    @Override
    public void writeExternal(ObjectOutput s) {
        try {
            TrailOf.super.writeExternal(s);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // original exception is thrown as is. The method never returns normally; the throw at the
        // call site only satisfies the compiler.
        throw (T) thrown;
    }

}
