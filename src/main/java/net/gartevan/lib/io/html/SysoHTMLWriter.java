/*
 * Streams appended text straight to standard output. Each append overload prints its argument with
 * System.out.print and returns this for chaining, and toString returns an empty string because
 * these overrides keep nothing in memory.
 */
package net.gartevan.lib.io.html;

public class SysoHTMLWriter extends NaiveHTML<Appendable> {

    private StringBuilder sb;

    /**
     * These append overrides never write to the builder handed to the superclass.
     */
    public SysoHTMLWriter() {
        super(new StringBuilder());
    }

    @Override
    public SysoHTMLWriter append(char[] chars) { // NOSONAR
        System.out.print(chars); // NOSONAR
        return this;
    }

    @Override
    public SysoHTMLWriter append(String string) { // NOSONAR
        System.out.print(string); // NOSONAR
        return this;
    }

    @Override
    public SysoHTMLWriter append(CharSequence csq) { // NOSONAR
        System.out.print(csq); // NOSONAR
        return this;
    }

    @Override
    public SysoHTMLWriter append(char c) { // NOSONAR
        System.out.print(c); // NOSONAR
        return this;
    }

    @Override
    public StringBuilder getStringBuilder() {
        return sb;
    }

    @Override
    public String toString() {
        return "";
    }


}
