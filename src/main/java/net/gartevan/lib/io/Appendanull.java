/*
 * Implements an Appendable that discards every character and sequence it receives, returning
 * itself so chained appends keep working.
 */
package net.gartevan.lib.io;

import java.io.IOException;

public class Appendanull implements Appendable {
    @Override
    public Appendable append(char c) throws IOException {
        return this;
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        return this;
    }
}
