/*
 * Concrete set of doubles backed by a double[] ds, where the first size slots are live. Boxed
 * Double access goes through getImpl and setImpl, while the primitive overloads read ds directly
 * and use Arrayz.indexOf for linear search. Storage grows in prepare by SIZE_INCREMENT steps up to
 * the short limit. Serialization writes the size followed by that many doubles.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.Weighable;
import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.emptil.NoSuch;

public class ArraySetDouble extends ArraySet<Double> implements Weighable {
    private static final long serialVersionUID = 1L;

    protected double[] ds;

    /**
     * Starts on the shared NoSuch.DOUBLES array, so the first append depends on prepare copying it
     * into a new array.
     */
    public ArraySetDouble() {
        this.ds = NoSuch.DOUBLES;
    }

    public ArraySetDouble(int capacity) {
        if (capacity > Short.MAX_VALUE) {throw new IllegalArgumentException("Too big");}
        this.ds = new double[capacity];
    }

    /**
     * Copies other's storage resized to capacity; the size is clamped so it never exceeds the new
     * length.
     */
    public ArraySetDouble(ArraySetDouble other, int capacity) {
        if (capacity > Short.MAX_VALUE) {throw new IllegalArgumentException("Too big");}
        this.ds = Arrays.copyOf(other.ds, capacity);
        this.size = (short) Math.min(capacity, other.size);
    }

    /**
     * Uses the given array as storage without copying it, so later writes through this set are
     * visible in that array.
     */
    protected ArraySetDouble(double[] what, int size) {
        this.ds = what;
        if (size > Short.MAX_VALUE) {throw new IllegalArgumentException("Too big");}
        this.size = (short) size;
    }

    public static ArraySetDouble wrap(double[] what, int size) {
        return new ArraySetDouble(what, size);
    }

    public static ArraySetDouble wrapAll(double[] what) {
        if (what == null) {
            return new ArraySetDouble();
        }
        return new ArraySetDouble(what, what.length);
    }

    public static ArraySetDouble copyOf(double[] what, int size) {
        return new ArraySetDouble(Arrays.copyOf(what, size), size);
    }

    public static ArraySetDouble copyOf(ArraySetDouble self) {
        return new ArraySetDouble(Arrays.copyOf(self.ds, self.size), self.size);
    }

    @Override
    public int capacity()                       {return ds.length;}

    @Override
    public void prepare(int capacity) {
        if (capacity >= ds.length) {
            capacity += SIZE_INCREMENT;
            if (capacity > Short.MAX_VALUE) {
                throw new IllegalArgumentException("Use HashSet");
            }
            ds = Arrays.copyOf(ds, capacity);
        }
    }

    /**
     * With longLength false, returns a copy trimmed to size unless the array already fits exactly;
     * otherwise it returns the live array itself.
     */
    public double[] unwrap(boolean longLength) {
        if (!longLength && ds.length != size) {
            return Arrays.copyOf(ds, size);
        } else {
            return ds;
        }
    }

    @Override
    public int indexOf(int offset, int until, Object of) {
        return indexOf(offset, until, (double) of);
    }

    @Override
    protected Double getImpl(int i) {return ds[i];}

    @Override
    protected void setImpl(int i, Double v) {ds[i] = v;}

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeShort(size);
        for (int i = 0; i < size; i++) {
            out.writeDouble(ds[i]);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        size = in.readShort();
        ds = new double[size];
        for (int i = 0; i < size; i++) {
            ds[i] = in.readDouble();
        }
    }

    @Deprecated
    public ArraySetDouble sort() {
        Arrays.sort(ds, 0, size);
        return this;
    }


    @Override
    public ArraySetDouble trim() {
        if (size < ds.length) {
            ds = Arrays.copyOf(ds, size);
        }
        return this;
    }

    @Override
    public int indexOf(int offset, int until, double obj) {
        return Arrayz.indexOf(offset, until, ds, obj);
    }

    @Override
    public int indexOf(double obj) {
        return Arrayz.indexOf(0, size, ds, obj);
    }

    @Override
    public short addUnique(double val) {
        final short s = size;
        prepare(size);
        ds[size++] = val;
        return s;
    }

    /**
     * Scans backwards from index from using ==; it returns -1 when nothing matches, and a NaN key
     * never matches.
     */
    public int findReverse(int from, double key) {
        while (from >= 0) {
            if (ds[from] == key) {
                break;
            }
            from--;
        }
        return from;
    }

    @Override
    public double getDouble(int i) {
        return ds[i];
    }

    /**
     * Checks only the s elements that existed before the call, like the generic addSet.
     */
    public void addSet(double[] vals) {
        final short s = size;
        for (final double v : vals) {
            if (Arrayz.indexOf(0, s, ds, v) == -1) {
                prepare(size);
                ds[size++] = v;
            }
        }
    }

    public void addSet(ArraySetDouble vals) {
        final short s = size;
        final short otherSize = vals.size;
        for (int i = 0; i < otherSize; i++) {
            final double v = vals.ds[i];
            if (Arrayz.indexOf(0, s, ds, v) == -1) {
                prepare(size);
                ds[size++] = v;
            }
        }
    }

    public boolean addAllDouble(double[] vals) {
        boolean added = false;
        for (double v : vals) {
            added |= add(v);
        }
        return added;
    }

    /**
     * Decrements size and returns the old last element; the slot keeps its value but is now
     * outside the live range.
     */
    @Override
    public Double pop() {return ds[--size];}

    @Override
    public int weigh() {
        return 22 + size * 8;
    }

    /**
     * Reads slot 0 directly, regardless of size.
     */
    public double first() {
        return ds[0];
    }

    public double last() {
        return ds[size - 1];
    }
}
