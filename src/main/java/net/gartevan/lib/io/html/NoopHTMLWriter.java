/*
 * Discards output. The four append overloads ignore their argument and return this, so chained
 * building calls still run while nothing is stored, and toString always returns an empty string.
 */
package net.gartevan.lib.io.html;

public class NoopHTMLWriter extends NaiveHTML<Appendable> {

    private StringBuilder sb;

    public NoopHTMLWriter() {
        super(new StringBuilder());
    }

    @Override
    public StringBuilder getStringBuilder() {
        return sb;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public NoopHTMLWriter append(char c) { // NOSONAR
        return this;
    }

    @Override
    public NoopHTMLWriter append(CharSequence csq) { // NOSONAR
        return this;
    }

    @Override
    public NoopHTMLWriter append(String string) { // NOSONAR
        return this;
    }

    @Override
    public NoopHTMLWriter append(char[] chars) { // NOSONAR
        return this;
    }
}
