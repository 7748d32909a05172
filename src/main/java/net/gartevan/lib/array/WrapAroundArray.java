/*
 * Keeps the most recent elements in a fixed-capacity ring and overwrites the oldest once full. k
 * is the slot last written and n the live count, which grows with each add until it equals the
 * capacity. The iterator, toArray and toString read from slot (k + 1) % n, so elements come out
 * oldest first.
 */
package net.gartevan.lib.array;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WrapAroundArray<T> extends IterableArray<T> {

    private static final long serialVersionUID = -4497040526652353195L;
    
    
    /**
     * -1 means nothing has been written since construction or clear.
     */
    protected int k = -1;
    
    
    public WrapAroundArray(int n) {
        super(n);
    }
    
    
    /** Returns true when the write position wrapped around to the start. */
    @Override
    public boolean add(T o) {
        ++k;
        // With capacity 3, adding a, b, c and then d puts d in slot 0 and returns true; b becomes
        // the oldest.
        if (k >= elts.length) {
            k = 0;
            elts[0] = o;
            return true;
        } else {
            if (k >= n) {
                n = k + 1;
            }
            elts[k] = o;
        }
        return false;
    }
    
    
    @Override
    public VerySimpleWrapAroundArrayIterator<T> iterator() {
        return new VerySimpleWrapAroundArrayIterator<T>(this);
    }
    
    
    public T getLast() throws NoSuchElementException {
        if (k < 0) {
            throw new NoSuchElementException();
        }
        return get(k);
    }
    
    
    public T getLastUnsafe() {
        return elts[k];
    }
    
    
    public long getCurrentIndex() {
        return this.k;
    }
    
    
    public T getFirstUnsafe() {
        // An n of 0 makes the modulo divide by zero and throw.
        return elts[(k + 1) % n];
    }
    
    
    @Override
    public Object[] toArray() {
        int start = n == 0 ? 0 : (k + 1) % n;
        int diff = start;
        // A start of 0 with a full array means storage is already in order, so the backing array
        // itself is returned.
        if (diff == 0 && n == elts.length) {
            return elts;
        }
        Object[] ret = new Object[n];
        System.arraycopy(elts, start, ret, 0, n - start);
        if (diff > 0) {
            System.arraycopy(elts, 0, ret, n - start, start);
        }
        return ret;
    }


    @Override
    public <E> E[] toArray(E[] array) {
        if (n == 0) {
            // An empty ring returns the argument unchanged, whatever its length.
            return array;
        }
        if (array.length != n) {
            array = (E[])Array.newInstance(array.getClass().getComponentType(), n);
        }
        int start = (k + 1) % n;
        System.arraycopy(elts, start, array, 0, n - start);
        if (start > 0) {
            System.arraycopy(elts, 0, array, n - start, start);
        }
        return array;
    }
    
    
    @Override
    public void clear() {
        super.clear();
        this.k = -1;
    }
    
    
    @Override
    public void replaceLastUnsafe(T newIt) {
        // Writes slot k, the one last added, not slot n - 1.
        elts[k] = newIt;
    }
    
    
    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        Iterator<T> i = iterator();
        while (i.hasNext()) {
            sb.append(String.valueOf(i.next()));
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
