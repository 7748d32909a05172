/*
 * Iterates an array forward from position i, stopping at the smaller of len and the array length.
 */
package net.gartevan.lib.array;

import java.util.Iterator;

public class VerySimpleArrayIterator<T> implements Iterator<T> {

    
    protected int i;
    protected final T[] array;
    /**
     * Logical end, which may be less than the array length.
     */
    protected final int len;

    
    public VerySimpleArrayIterator(T[] array) {
        this.array = array;
        this.len = array.length;
    }
    
    
    public VerySimpleArrayIterator(T[] array, int len) {
        this.array = array;
        this.len = len;
    }
    
    
    public VerySimpleArrayIterator(ImmuterableArray<T> array) {
        this(array.elts, array.n);
    }
    
    
    /**
     * Repositions the cursor and returns this for chaining; hasNext still bounds it by len.
     */
    public VerySimpleArrayIterator<T> setNextIndex(int position) {
        this.i = position;
        return this;
    }
    
    
    public int getNextIndex() {
        return this.i;
    }
    
    
    @Override
    public boolean hasNext() {
        return i < len && i < array.length;
    }

    
    @Override
    public T next() {
        // There is no bounds check beyond the array's own, so hasNext should be called first.
        return array[i++];
    }

    
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
