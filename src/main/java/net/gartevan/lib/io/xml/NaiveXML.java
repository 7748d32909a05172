/*
 * Writes XML strictly in call order onto an Appendable. opening() writes '<' with the name and the
 * given attributes and pushes the name, opened() writes '>', and back() pops the newest name to
 * write its end tag, so end tags always come out in the reverse order of the opens. Subclasses
 * supply the four append methods, and every write overload ends in one of them. The stack of open
 * names is the only state beyond the destination.
 */
package net.gartevan.lib.io.xml;

import java.util.ArrayDeque;

/**
 * Writes XML by chaining calls that return this. It keeps a stack of the elements opened, so
 * back() closes the last one and backAll() every one still open. Text and attributes are written
 * as given: escaping is the caller's.
 */
public abstract class NaiveXML<A extends Appendable> {

    /**
     * The destination, shared with subclasses, whose append methods write into it.
     */
    protected final A w;

    /**
     * Names of the elements opened and not yet closed, with the most recent on top. Only push and
     * pop are used, so it behaves as a stack.
     */
    private final ArrayDeque<char[]> opened = new ArrayDeque<>();

    public NaiveXML(A appendable) {
        this.w = appendable;
    }

    public abstract NaiveXML<A> append(char[] chars);

    public abstract NaiveXML<A> append(String string);

    public abstract NaiveXML<A> append(CharSequence csq);

    public abstract NaiveXML<A> append(char c);

    public abstract StringBuilder getStringBuilder();

    /**
     * Starts the start tag of name and leaves it unfinished, so more attributes can follow before
     * opened(). Each attribute is a whole one, like class='x' or a bare open, put after a space.
     */
    public NaiveXML<A> opening(char[] name, String... attributes) {
        // The name is pushed before anything is written, so the stack matches the output even
        // while more attributes are still being added.
        opened.push(name);
        append('<').append(name);
        // With no attributes, only '<' and the name are written.
        for (String attribute : attributes) {
            append(' ').append(attribute);
        }
        return this;
    }

    /**
     * Ends the start tag begun by opening.
     */
    public NaiveXML<A> opened() {
        return append('>');
    }

    /**
     * For example, open(name, "a=\"1\"") writes <name a="1"> and leaves name on the stack.
     */
    public NaiveXML<A> open(char[] name, String... attributes) {
        opening(name, attributes);
        return opened();
    }

    /**
     * Closes the element opened last.
     */
    public NaiveXML<A> back() {
        // ArrayDeque.pop throws NoSuchElementException when the stack is empty, so calling back()
        // more often than open() fails.
        append('<').append('/').append(opened.pop()).append('>');
        return this;
    }

    public NaiveXML<A> backAll() {
        // Closes the innermost element first: with gpx, trk and trkseg open, this writes
        // </trkseg></trk></gpx>.
        while (!opened.isEmpty()) {
            back();
        }
        return this;
    }

    public NaiveXML<A> write(String string) {
        return append(string);
    }

    public NaiveXML<A> write(char[] chars) {
        return append(chars);
    }

    /**
     * Double.toString gives the shortest text that reads back as the same double, e.g. 0.1 gives
     * 0.1 and 1e7 gives 1.0E7.
     */
    public NaiveXML<A> write(double d) {
        return append(Double.toString(d));
    }

    public NaiveXML<A> write(char c) {
        return append(c);
    }

    public NaiveXML<A> write(long l) {
        return append(Long.toString(l));
    }

    public NaiveXML<A> write(int i) {
        return append(Integer.toString(i));
    }
}
