/*
 * Abstract base for insertion-ordered sets stored in a growable array, with the element count kept
 * in a short. Subclasses supply storage through getImpl, setImpl, prepare, capacity and the ranged
 * indexOf. Adding runs a linear indexOf over the first size slots, then addUnique, which calls
 * prepare(size) before writing slot size and incrementing it. Removal, containsAll and toArray
 * throw UnsupportedOperationException. The primitive get, indexOf and addUnique overloads also
 * throw unless a subclass overrides them, and the Cursor search and add methods rely on those
 * overloads.
 */
package net.gartevan.lib.array.set;

import java.io.Externalizable;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

import net.gartevan.lib.array.FindIterator;
import net.gartevan.lib.array.Rangirator;
import net.gartevan.lib.log.Dabugggeble;

/**
 * Will not do any extra looping to determine size. Use a regular collection for cases when you need to modify buffer while looping.
 * This is for fast unified adding with contains check, with less than 32767 unique values (otherwise the index size buffer will overflow)
 */
public abstract class ArraySet<T> implements Set<T>, RandomAccess, Externalizable, Dabugggeble {
    /**
     * Extra slots a subclass prepare may add beyond the requested capacity when it grows, so
     * consecutive appends do not copy the array every time.
     */
    protected static final int SIZE_INCREMENT = 8;
    private static final long serialVersionUID = 1L;

    /**
     * Count of used slots from index 0; slots from size up to capacity may hold stale values and
     * are never read through get.
     */
    protected short size;

    @Override
    public void clear() {
        size = 0;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int size() {return size;}

    /**
     * Returns the count without widening it to int, matching the short indices returned by
     * addUnique and lazy.
     */
    public short shize() {return size;}

    /**
     * Checks only the upper bound against capacity(), so the caller must have prepared the slots
     * up to the new size and filled them.
     */
    @Deprecated // are you sure? Only in combination with prepare is it safe after all!
    public void setSize(final int size) {
        if (size > capacity()) {throw new IllegalArgumentException(size + " > " + capacity());}
        this.size = (short) size;
    }

    /**
     * Writes at slot size with no capacity check, so an earlier prepare must already have made
     * room, or the subclass array write fails.
     */
    public void addUniqueNoPrepare(final T val) {
        setImpl(size++, val);
    }

    /**
     * Returns the index the value was stored at (the old size), which lets callers such as lazy
     * and Cursor keep a handle to the slot.
     */
    public short addUnique(final T val) {
        final short s = size;
        prepare(size);
        setImpl(size++, val);
        return s;
    }

    @Override
    public boolean add(final T val) {
        // A negative result from the ranged indexOf means absent, so only then does the value get
        // appended.
        if (indexOf(0, size, val) < 0) {
            addUnique(val);
            return true;
        }
        return false;
    }

    /**
     * Each value is checked only against the s elements present before the call, so values
     * appended during this loop are not compared with later values from the same array.
     */
    public boolean addSet(final T[] val) {
        final short s = size;
        boolean added = false;
        for (final T v : val) {
            if (indexOf(0, s, v) == -1) {
                addUnique(v);
                added = true;
            }
        }
        return added;
    }

    /**
     * Same rule as the array overload: membership is tested against the first s elements only.
     */
    public boolean addSet(final Iterable<T> vals) {
        final short s = size;
        boolean added = false;
        for (final T v : vals) {
            if (indexOf(0, s, v) == -1) {
                addUnique(v);
                added = true;
            }
        }
        return added;
    }

    /**
     * Returns the index of val, appending it first when missing. For example, on [a, b], lazy(c)
     * returns 2 and the size becomes 3, while lazy(a) returns 0.
     */
    public short lazy(final T val) {
        short i = (short) indexOf(0, size, val);
        if (i == -1) {
            i = size;
            addUnique(val);
        }
        return i;
    }

    /**
     * Narrows the int result to short, which holds any index below the short count.
     */
    public short indexOf(final Object o) {
        return (short) indexOf(0, size, o);
    }

    /**
     * Subclasses search slots offset (inclusive) to until (exclusive); callers treat a negative
     * result as not found.
     */
    public abstract int indexOf(final int offset, final int until, final Object of);

    /**
     * Index equal to size appends and returns null; a smaller index replaces in place and returns
     * the old element; a larger one throws because it would leave a gap.
     */
    public T set(final int index, final T val) {
        if (index == size) {
            addUnique(val);
            return null;
        } else if (index > size) {
            throw new IllegalStateException("Inconsistent size " + index + "/" + size + " " + val);
        } else {
            final T helper = getImpl(index);
            setImpl(index, val);
            return helper;
        }
    }

    public void padAndSet(final int index, final T val) {
        if (index == size) {
            addUnique(val);
        } else if (index > size) {
            // Grows storage so slot index exists, then fills the gap slots size to index-1 with
            // null before storing val, so get never exposes stale values there.
            prepare(index);
            for (int i = size; i < index; i++) {
                setImpl(i, null); // pads to right index size
            }
            setImpl(index, val);
            size = (short) (index + 1);
        } else {
            setImpl(index, val);
        }
    }

    /**
     * Out-of-range indices, negative included, yield null instead of an exception, so null can
     * mean either absent or a stored null.
     */
    public T get(final int i) {
        if (i < 0 || i >= size) {return null;}
        return getImpl(i);
    }

    public T getLast() {
        if (size > 0) {return getImpl(size - 1);}
        return null;
    }

    public abstract T pop();

    /**
     * Positional comparison: equal only when sizes match and each slot i holds an equal element.
     */
    public <A extends ArraySet<? extends T>> boolean equalz(final A other) {
        final int otherSize = other.size;
        if (otherSize != size) {return false;}
        for (int i = 0; i < otherSize; i++) {
            if (!Objects.equals(getImpl(i), other.getImpl(i))) {return false;}
        }
        return true;
    }

    /**
     * For every element of other, scans this set through its iterator; returns false at the first
     * element with no match. The cost is the product of both sizes.
     */
    public <U extends T, A extends ArraySet<U>> boolean containz(final A other) {
        final int otherSize = other.size;
        outer:
        for (int i = 0; i < otherSize; i++) {
            final T next = other.getImpl(i);
            final Iterator<T> iterator = this.iterator();
            while (iterator.hasNext()) {
                if (Objects.equals(iterator.next(), next)) {continue outer;}
            }
            return false;
        }
        return true;
    }

    /**
     * Grows to at least size, fills every new slot with what and raises the count. A size not
     * above the current one leaves the set unchanged.
     */
    public void prepare(final T what, final int size) {
        if (size > this.size) {
            prepare(size);
            for (int i = this.size; i < size; i++) {
                setImpl(i, what); // pre-initing
            }
            this.size = (short) size;
        } // else use: setSize(int)
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {return false;}
        if (o == this) {return true;}
        // Every branch compares in order, slot by slot: other ArraySets directly, arrays through
        // reflection, collections by their iteration order.
        if (ArraySet.class.isAssignableFrom(o.getClass())) {
            final ArraySet arrayS = (ArraySet) o;
            final int otherSize = arrayS.size;
            if (otherSize != size) {return false;}
            for (int i = 0; i < otherSize; i++) {
                if (!Objects.equals(getImpl(i), arrayS.getImpl(i))) {return false;}
            }
            return true;
        } else if (o.getClass().isArray()) {
            final Object arr = o;
            final int arrSize = java.lang.reflect.Array.getLength(arr);
            if (arrSize != size) {return false;}
            for (int i = 0; i < arrSize; i++) {
                if (!Objects.equals(getImpl(i), java.lang.reflect.Array.get(arr, i))) {return false;}
            }
            return true;
        } else if (Collection.class.isAssignableFrom(o.getClass())) {
            final Collection coll = (Collection) o; // TODO native for Array, List, Set...
            if (size != coll.size()) {return false;}
            final Iterator iterator = coll.iterator();
            for (int i = 0; iterator.hasNext(); i++) {
                if (!Objects.equals(getImpl(i), iterator.next())) {return false;}
            }
            return true;
        } else if (Iterable.class.isAssignableFrom(o.getClass())) {
            final Iterator iterator = ((Iterable) o).iterator();
            int i = 0;
            while (iterator.hasNext() && i < size) {
                if (!Objects.equals(getImpl(i), iterator.next())) {return false;}
                i++;
            }
            if (i == size) {return true;}
        }
        return false;
    }

    /**
     * Positional hash over the elements, matching the positional equality above.
     */
    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++) {
            h = 31 * h + Objects.hashCode(getImpl(i));
        }
        return h;
    }

    /**
     * Raw slot access with no range check against size; get and the iterators add the bounds
     * handling.
     */
    protected abstract T getImpl(int index);

    protected abstract void setImpl(int index, T val);

    /**
     * True when any element of other is found in this set; on an empty other it returns false.
     */
    public boolean hasMatch(final ArraySet<T> other) {
        for (final T o : other) {
            if (indexOf(o) > -1) {return true;}
        }
        return false;
    }

    /**
     * Subclasses must ensure the slot at index capacity exists, which addUnique relies on by
     * passing the current size.
     */
    public abstract void prepare(int capacity);

    public abstract int capacity();

    /**
     * Primitive accessors and searches throw unless a subclass storing that primitive type
     * overrides them; Cursor's typed search and add call into these.
     */
    public long getLong(final int i) {throw new UnsupportedOperationException();}

    public int indexOf(final int offset, final int until, final long of) {throw new UnsupportedOperationException();}

    public int indexOf(final long of) {throw new UnsupportedOperationException();}

    public int getInt(final int i) {throw new UnsupportedOperationException();}

    public int indexOf(final int offset, final int until, final int of) {throw new UnsupportedOperationException();}

    public int indexOf(final int of) {throw new UnsupportedOperationException();}

    public short getShort(final int i) {throw new UnsupportedOperationException();}

    public int indexOf(final int offset, final int until, final short of) {throw new UnsupportedOperationException();}

    public int indexOf(final short of) {throw new UnsupportedOperationException();}

    public double getDouble(final int i) {throw new UnsupportedOperationException();}

    public int indexOf(final int offset, final int until, final double of) {throw new UnsupportedOperationException();}

    public int indexOf(final double of) {throw new UnsupportedOperationException();}

    public short addUnique(final long val) {throw new UnsupportedOperationException();}

    public short addUnique(final int val) {throw new UnsupportedOperationException();}

    public short addUnique(final short val) {throw new UnsupportedOperationException();}

    public short addUnique(final double val) {throw new UnsupportedOperationException();}

    /**
     * Returns the inner Itor, which reads through get and stops at the live size each time hasNext
     * is called.
     */
    @Override
    public Itor iterator() {
        return new Itor();
    }

    /**
     * Adds each element through add, so duplicates are skipped, and reports whether any element
     * was appended.
     */
    @Override
    public boolean addAll(final Collection<? extends T> c) {
        boolean a = false;
        for (final T t : c) {
            a |= add(t);
        }
        return a;
    }

    public boolean addAll(final T[] c) {
        boolean a = false;
        for (final T t : c) {
            a |= add(t);
        }
        return a;
    }

    /**
     * The unchecked cast is not verified here; a wrong type surfaces later in setImpl or in the
     * subclass indexOf.
     */
    @SuppressWarnings("unchecked")
    public boolean addCast(final Object o) {
        return add((T) o);
    }

    /**
     * Relies on the short indexOf, which returns -1 when o is absent.
     */
    @Override
    public boolean contains(final Object o) {
        final int io = indexOf(o);
        return io != -1;
    }

    @Override
    @Deprecated
    public boolean containsAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Itor.remove and Cursor.remove delegate here, so they throw unless a subclass overrides it.
     */
    public boolean removeAtIndex(final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean remove(final Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean removeAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean retainAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public <E> E[] toArray(final E[] a) {
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses shrink storage to the used size and return this, as ArraySetDouble does.
     */
    public abstract ArraySet<T> trim();

    /**
     * Appends the used count and the capacity after the inherited debug output, e.g. " 3/8".
     */
    @Override
    public Appendable debugPrint(final Appendable a) throws IOException {
        Dabugggeble.super.debugPrint(a);
        final short size = this.size;
        final int cap = capacity();
        a.append(' ').append(Integer.toString(size)).append('/').append(Integer.toString(cap));
        return a;
    }

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }

    /**
     * Live view of the index range from (inclusive) to to (exclusive); its size is fixed at
     * construction even if the set changes later.
     */
    public class SubSet extends AbstractSet<T> {
        final int from, to;

        public SubSet(final int from, final int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public Iterator<T> iterator() {
            return new Subitor(from, to);
        }

        @Override
        public int size() {
            return to - from;
        }
    }

    /**
     * Iterates the range through get, so indices at or past size yield null rather than throwing.
     */
    public class Subitor extends Rangirator<T> {
        final int from, to;

        public Subitor(final int from, final int to) {
            super(from);
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean hasNext() {
            return i < to;
        }

        @Override
        protected T get(final int i) {
            return ArraySet.this.get(i);
        }

        /**
         * Previous reads index i and then steps back, so reverse walking continues down to and
         * including from.
         */
        public boolean hasPrevious() {
            return i >= from;
        }

        public T previous() {
            return get(i--);
        }
    }

    /**
     * Iterates over the indices holding null.
     */
    public class Nullitor extends FindIterator<T> {
        @Override
        public T next() {
            return ArraySet.this.get(nextIndex());
        }

        /**
         * Finds the next index at or after index whose slot matches null, searching only up to the
         * current size.
         */
        @Override
        protected int searchForNextIndex(int index) {
            return ArraySet.this.indexOf(index, ArraySet.this.size, null);
        }
    }

    /**
     * Forward iterator over the live size; it also supports a backward walk via previous and
     * hasPrevious.
     */
    public class Itor extends Rangirator<T> {
        public Itor() {}

        public Itor(final int i) {
            super(i);
        }

        @Override
        public boolean hasNext() {
            return i < ArraySet.this.size;
        }

        public boolean hasPrevious() {
            return i >= 0;
        }

        public T previous() {
            return get(i--);
        }

        /**
         * Index of the element next() returned last, once previous() has moved i back by one.
         */
        public int peekIndexReverse() {
            return i + 1;
        }

        @Override
        protected T get(final int i) {
            return ArraySet.this.get(i);
        }

        /**
         * Steps back to the element just returned before delegating its removal.
         */
        @Override
        public void remove() {
            ArraySet.this.removeAtIndex(--i);
        }
    }

    /**
     * Re-usable using reset (also with restored index).
     * Appends are flagged extra.
     */
    public class Cursor {
        /**
         * True when the last add call appended a new element rather than finding an existing one.
         */
        boolean added;
        /**
         * Current position; search and add move it to the matching or newly appended index.
         */
        short i;

        public Cursor() {
            reset();
        }

        public Cursor next() {
            i++;
            return this;
        }

        public Cursor previous() {
            i--;
            return this;
        }

        public void remove() {
            ArraySet.this.removeAtIndex(i);
        }

        public Cursor reset(final short i) {
            this.i = i;
            return this;
        }

        public Cursor reset() {
            i = 0;
            return this;
        }

        /**
         * Checks the current slot first, then searches forward to size, then wraps to search 0 up
         * to i. For example, with size 5 and i=3 and the value at 1: the forward search over 4..4
         * misses, the wrapped search over 0..2 finds 1, and i becomes 1.
         */
        public short search(final Object val) {
            if (i < size && Objects.equals(getVal(), val)) {return i;}
            int index = indexOf(i + 1, size, val);
            // The wrap-around search is skipped when i is 0, because the forward pass already
            // covered every other slot.
            if (i > 0 && index < 0) {
                index = indexOf(0, i, val);
            }
            if (index < 0) {return -1;}
            i = (short) index;
            return i;
        }

        /**
         * Same current-slot, forward, then wrap-around order as the object search, using the long
         * accessors that only a long-storing subclass supports.
         */
        public short search(final long val) {
            if (i < size && getLong() == val) {return i;}
            int index = indexOf(i + 1, size, val);
            if (i > 0 && index < 0) {
                index = indexOf(0, i, val);
            }
            if (index < 0) {return -1;}
            i = (short) index;
            return i;
        }

        public short search(final int val) {
            if (i < size && getInt() == val) {return i;}
            int index = indexOf(i + 1, size, val);
            if (i > 0 && index < 0) {
                index = indexOf(0, i, val);
            }
            if (index < 0) {return -1;}
            i = (short) index;
            return i;
        }

        public short search(final short val) {
            if (i < size && getShort() == val) {return i;}
            int index = indexOf(i + 1, size, val);
            if (i > 0 && index < 0) {
                index = indexOf(0, i, val);
            }
            if (index < 0) {return -1;}
            i = (short) index;
            return i;
        }

        public short search(final double val) {
            if (i < size && getDouble() == val) {return i;}
            int index = indexOf(i + 1, size, val);
            if (i > 0 && index < 0) {
                index = indexOf(0, i, val);
            }
            if (index < 0) {return -1;}
            i = (short) index;
            return i;
        }

        /**
         * On a miss, i is set to the old size before the append, which equals the index addUnique
         * writes to.
         */
        public Cursor add(final T val) {
            final short a = search(val);
            if (a < 0) {
                added = true;
                i = size;
                ArraySet.this.addUnique(val);
            } else {
                added = false;
                i = a;
            }
            return this;
        }

        public Cursor add(final long val) {
            final short a = search(val);
            if (a < 0) {
                added = true;
                i = size;
                ArraySet.this.addUnique(val);
            } else {
                added = false;
                i = a;
            }
            return this;
        }

        public Cursor add(final int val) {
            final short a = search(val);
            if (a < 0) {
                added = true;
                i = size;
                ArraySet.this.addUnique(val);
            } else {
                added = false;
                i = a;
            }
            return this;
        }

        public Cursor add(final short val) {
            final short a = search(val);
            if (a < 0) {
                added = true;
                i = size;
                ArraySet.this.addUnique(val);
            } else {
                added = false;
                i = a;
            }
            return this;
        }

        public Cursor add(final double val) {
            final short a = search(val);
            if (a < 0) {
                added = true;
                i = size;
                ArraySet.this.addUnique(val);
            } else {
                added = false;
                i = a;
            }
            return this;
        }

        /**
         * Appends without a membership check and points i at the new slot.
         */
        public Cursor addUnique(final T val) {
            i = ArraySet.this.addUnique(val);
            added = true;
            return this;
        }

        public Cursor addUnique(final long val) {
            i = ArraySet.this.addUnique(val);
            added = true;
            return this;
        }

        public Cursor addUnique(final int val) {
            i = ArraySet.this.addUnique(val);
            added = true;
            return this;
        }

        public Cursor addUnique(final short val) {
            i = ArraySet.this.addUnique(val);
            added = true;
            return this;
        }

        public Cursor addUnique(final double val) {
            i = ArraySet.this.addUnique(val);
            added = true;
            return this;
        }

        public boolean added() {
            return added;
        }

        public short index() {
            return i;
        }

        /**
         * Unlike the primitive getters, this checks bounds and returns null outside 0 to size-1.
         */
        public T getVal() {
            return (i >= 0 && i < size) ? ArraySet.this.getImpl(i) : null;
        }

        /**
         * Delegates to the subclass; it throws unless that subclass stores longs.
         */
        public long getLong() {
            return ArraySet.this.getLong(i);
        }

        public int getInt() {
            return ArraySet.this.getInt(i);
        }

        public short getShort() {
            return ArraySet.this.getShort(i);
        }

        public double getDouble() {
            return ArraySet.this.getDouble(i);
        }
    }
}
