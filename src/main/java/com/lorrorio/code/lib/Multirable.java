/*
 * Joins several iterables into one: each call to iterator asks every source for a fresh iterator
 * and hands them, in array order, to Multirator.
 */
package com.lorrorio.code.lib;

import com.lorrorio.code.lib.base.Multirator;

import java.util.Iterator;

public class Multirable<T> implements Iterable<T> {

    protected final Iterable<T>[] it;

    public Multirable(Iterable<T>... it) {
        this.it = it;
    }

    @Override
    public Multirator<T> iterator() {
        Iterator<T>[] collection = new Iterator[it.length];
        for (int i = 0; i < it.length; i++)
            collection[i] = it[i].iterator();
        return new Multirator<>(collection);
    }
}
