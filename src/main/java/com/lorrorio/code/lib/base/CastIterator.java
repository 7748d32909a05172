/*
 * Exposes an iterator of a subtype as an iterator of its supertype. Every call passes straight to
 * the wrapped iterator, so removal and exhaustion behave exactly as there; no runtime cast is
 * needed because FROM extends TO.
 */
package com.lorrorio.code.lib.base;

import java.util.Iterator;

public class CastIterator<TO, FROM extends TO> implements Iterator<TO> {

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Fields
    private final Iterator<FROM> wrapped;

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Constructor
    public CastIterator(Iterator<FROM> wrapped) {
        this.wrapped = wrapped;
    }

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Implements
    @Override
    public boolean hasNext() {
        return wrapped.hasNext();
    }

    @Override
    public TO next() {
        return wrapped.next();
    }

    @Override
    public void remove() {
        wrapped.remove();
    }
}
