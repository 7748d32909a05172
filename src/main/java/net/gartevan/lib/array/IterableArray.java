/*
 * Wraps a fixed-capacity backing array whose first n slots are the live elements and exposes it as
 * a read-only Collection. Lookups, iteration, containment and the toArray conversions all stop at
 * n, so slots past it are ignored even when they still hold references. The count changes only
 * through clear, fill or subclass writes, because add, addAll and the remove methods throw.
 */
package net.gartevan.lib.array;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.RandomAccess;

@SuppressWarnings("unchecked")
public abstract class IterableArray<T> implements Collection<T>, RandomAccess, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    protected final T[] elts;
    /**
     * Count of live slots from index 0; starts at 0.
     */
    protected int n;

    
    /**
     * The argument sets the capacity; the count stays 0.
     */
    public IterableArray(int n) {
        this.elts = (T[])new Object[n];
    }
    
    
    /* Initialization */
    
    protected IterableArray(T[] elts, int n) {
        this.elts = elts;
        this.n = n;
    }
    
    
    /**
     * There is no check against n, so an index in [n, capacity) returns whatever the slot holds.
     */
    public T get(int index) {
        return elts[index];
    }
    
    @Override
    public VerySimpleArrayIterator<T> iterator() {
        return new VerySimpleArrayIterator<T>(elts, n);
    }
    
    @Override
    public boolean isEmpty() {
        return n == 0;
    }

    @Override
    public int size() {
        return n;
    }
    
    public int length() {
        return elts.length;
    }
    
    public boolean full() {
        return n == elts.length;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Yields count/capacity:[a, b], for example 2/4:[x, y]; the last element is appended on
        // its own so no separator trails it.
        sb.append(n).append("/").append(elts.length).append(":[");
        int max = n;
        if (max > 0) {
            int last = max - 1;
            for (int i = 0; i < last; i++) {
                T t = elts[i];
                sb.append(String.valueOf(t)).append(", ");
            }
            T t = elts[last];
            sb.append(String.valueOf(t));
        }
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public void clear() {
        // Old references stay in the backing array but are hidden from every n-bounded method.
        this.n = 0;
    }
    
    public int getFirstIndex(Object o) {
        return find(o);
    }
    
    public int find(Object o) {
        return find(0, o);
    }
    
    /**
     * Scans with Objects.equals, so null matches a null slot; returns -1 when nothing matches or
     * when indexStart is at or past n.
     */
    public int find(int indexStart, Object o) {
        int max = n;
        Object[] elts = this.elts;
        for (; indexStart < max; indexStart++) {
            if (Objects.equals(elts[indexStart], o)) {
                return indexStart;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object object) {
        return find(object) != -1;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        Iterator<?> iter = collection.iterator();
        while (iter.hasNext()) {
            Object elt = iter.next();
            if (!contains(elt)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        // When full, the backing array itself is returned, not a copy.
        if (n == elts.length) {
            return elts;
        }
        return Arrays.copyOf(elts, n);
    }

    @Override
    public <E> E[] toArray(E[] array) {
        if (array.length != n) {
            array = (E[])Array.newInstance(array.getClass().getComponentType(), n);
        }
        System.arraycopy(elts, 0, array, 0, n);
        return array;
    }
    
    /**
     * With this holding 5 and other holding 3, slots 0 to 2 are overwritten and n stays 5, since n
     * takes the larger count.
     */
    public void fill(IterableArray<T> other) {
        int max = Math.min(elts.length, other.n);
        System.arraycopy(other.elts, 0, elts, 0, max);
        this.n = Math.max(max, n);
    }
    
    /**
     * With n at 0 the index is -1 and the array access throws.
     */
    public void replaceLastUnsafe(T newIt) {
        elts[n - 1] = newIt;
    }
    
    @Override
    public boolean add(T e) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException();
    }
}
