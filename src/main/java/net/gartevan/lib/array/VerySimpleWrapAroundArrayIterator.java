/*
 * Iterates a circular array for a fixed count of steps, jumping from the last physical slot back
 * to 0, so a WrapAroundArray is read oldest first.
 */
package net.gartevan.lib.array;

public class VerySimpleWrapAroundArrayIterator<T> extends VerySimpleArrayIterator<T> {


    protected int remaining;
    
    
    public VerySimpleWrapAroundArrayIterator(T[] array, int startIndex) {
        super(array);
        this.remaining = array.length;
        this.i = startIndex;
    }
    
    
    public VerySimpleWrapAroundArrayIterator(T[] array, int remaining, int startIndex) {
        super(array, remaining);
        this.remaining = remaining;
        this.i = startIndex;
    }
    
    
    public VerySimpleWrapAroundArrayIterator(WrapAroundArray<T> arr) {
        this(arr.elts, arr.n, arr.n == 0 ? 0 : (arr.k + 1) % arr.n);
    }
    
    
    /** Iterates over the last {@code remaining} elements added. */
    public VerySimpleWrapAroundArrayIterator(WrapAroundArray<T> arr, int remaining) {
        // Starts remaining slots behind the slot after the newest: with n = 3, k = 0 and remaining
        // 2, (1 - 2 + 3) % 3 = 2, giving slot 2 and then slot 0.
        this(arr.elts, remaining, arr.n == 0 ? 0 : (((arr.k + 1) - remaining) + arr.n) % arr.n);
    }
    
    
    @Override
    public boolean hasNext() {
        return remaining > 0;
    }

    
    @Override
    public T next() {
        remaining--;
        T ret = array[i++];
        if (i == array.length) {
            i = 0;
        }
        return ret;
    }
    
    
    @Override
    public int getNextIndex() {
        return i;
    }
}
