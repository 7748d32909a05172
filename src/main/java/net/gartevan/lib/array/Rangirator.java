/*
 * Iterates by index over elements that a subclass supplies through get, keeping the position in i.
 * next reads the element at i, then advances and passes the read index to onAbsent when the
 * element is null or to onPresent otherwise, returning whichever result the hook gives. hasNext is
 * left to subclasses.
 */
package net.gartevan.lib.array;

import java.io.IOException;
import java.util.Iterator;

import net.gartevan.lib.log.Dabugggeble;

public abstract class Rangirator<T> implements Iterator<T>, Dabugggeble {

    
    protected int i;
    
    
    public Rangirator() {
        this(0);
    }
    
    
    public Rangirator(int position) {
        this.i = position;
    }
    
    
    public int peekNextIndex() {
        return i;
    }
    
    
    /**
     * Index of the element most recently returned by next; -1 before any call when starting from
     * position 0.
     */
    public int peekIndex() {
        return i - 1;
    }
    
    
    protected int nextIndex() {
        return i++;
    }
    
    
    protected abstract T get(int index);

    protected T onAbsent(int skippedIndex) {
        return null;
    }
    
    
    protected T onPresent(int index, T element) {
        return element;
    }

    @Override
    public T next() {
        // The element is read before advancing: at i = 4 a null gives onAbsent(4) and leaves i at
        // 5.
        T ret = get(i);
        if (ret == null) {
            ret = onAbsent(nextIndex());
        } else {
            ret = onPresent(nextIndex(), ret);
        }
        return ret;
    }
    
    
    public T peekUnsafe() {
        return get(i);
    }

    
    public void reset(int newPosition) {
        i = newPosition;
    }
    
    
    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove()");
    }
    
    /**
     * @throws UnsupportedOperationException if not implemented
     */
    public int size() {
        throw new UnsupportedOperationException();
    }
    
    
    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }
    
    
    @Override
    public Appendable debugPrint(Appendable out) throws IOException {
        return Dabugggeble.super.debugPrint(out).append(' ').append(Integer.toString(this.i));
    }
}
