/*
 * Adapts NaiveHTML to a StringBuilder target. Each append overload forwards its argument to w and
 * returns this, so calls can be chained. toString and getStringBuilder expose the accumulated
 * content, and the no-argument constructor starts from a fresh empty builder.
 */
package net.gartevan.lib.io.html;

public class NaiveStringBuilder extends NaiveHTML<StringBuilder> {

    public NaiveStringBuilder(StringBuilder writer) {
        super(writer);
    }

    public NaiveStringBuilder() {
        this(new StringBuilder());
    }

    @Override
    public NaiveStringBuilder append(char[] chars) {
        w.append(chars);
        return this;
    }

    @Override
    public NaiveStringBuilder append(String string) {
        w.append(string);
        return this;
    }

    @Override
    public NaiveStringBuilder append(CharSequence csq) {
        w.append(csq);
        return this;
    }

    @Override
    public NaiveStringBuilder append(char c) {
        w.append(c);
        return this;
    }

    @Override
    public String toString() {
        return w.toString();
    }

    @Override
    public StringBuilder getStringBuilder() {
        return w;
    }
}
