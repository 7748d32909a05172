/*
 * Walks a WrapAroundArray from its newest element backwards, wrapping from slot 0 to the last live
 * slot.
 */
package net.gartevan.lib.array;

public class ReverseWrapAroundIterator<T> extends VerySimpleWrapAroundArrayIterator<T> {
    
    
    public ReverseWrapAroundIterator(WrapAroundArray<T> arr) {
        super(arr.elts, arr.n, arr.k);
    }


    @Override
    public T next() {
        remaining--;
        T ret = array[i--];
        if (i == -1) {
            i = len - 1;
        }
        return ret;
    }
}
