/*
 * Builds a GPX 1.1 track as text by chaining calls. gpx(), trk(), name(), trkseg() and trkpt()
 * each open an element on NaiveXML's stack of open names, and back() or backAll() writes the end
 * tags in reverse order, so the caller decides when each element ends. Every write, whatever its
 * overload, ends in append(CharSequence), the only place that touches the Appendable. The
 * overrides of write, back and the append methods return GpxWriter, so a chain keeps these track
 * methods in reach.
 */
package net.gartevan.lib.io.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Locale;

/**
 * Writes a GPX 1.1 track (gpx, trk, name, trkseg, trkpt with its UTC time) into an Appendable.
 * Every element opened here is closed with back(); a failing Appendable throws
 * UncheckedIOException.
 */
public class GpxWriter extends NaiveXML<Appendable> {

    /**
     * Names are kept as char arrays because NaiveXML pushes the char[] name on its stack and
     * back() appends that same array when it closes the element.
     */
    private static final char[] gpx    = new char[]{'g','p','x'};
    private static final char[] trk    = new char[]{'t','r','k'};
    private static final char[] name   = new char[]{'n','a','m','e'};
    private static final char[] trkseg = new char[]{'t','r','k','s','e','g'};
    private static final char[] trkpt  = new char[]{'t','r','k','p','t'};
    private static final char[] time   = new char[]{'t','i','m','e'};

    public GpxWriter(Appendable appendable) {
        super(appendable);
    }

    public GpxWriter gpx() {
        // Each attribute is a whole string carrying its own quotes, as NaiveXML.opening expects.
        // open() ends the start tag here, so no attribute can be added after this call.
        open(gpx, "version=\"1.1\"", "creator=\"GpxWriter\"", "xmlns=\"http://www.topografix.com/GPX/1/1\"");
        return this;
    }

    public GpxWriter trk() {
        open(trk);
        return this;
    }

    /**
     * Leaves name open on the stack: the caller writes its text with write() and closes it with
     * back() before opening anything else at that level.
     */
    public GpxWriter name() {
        open(name);
        return this;
    }

    public GpxWriter trkseg() {
        open(trkseg);
        return this;
    }

    /**
     * Opens a track point, in decimal degrees, holding its time as ISO-8601 UTC (e.g.
     * 2024-03-01T10:15:30.250Z); back() closes it.
     */
    public GpxWriter trkpt(double lat, double lon, long millis) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. %.6f
        // rounds to six places, e.g. a latitude of 48.85123456 is written lat="48.851235".
        open(trkpt, String.format(Locale.ROOT, "lat=\"%.6f\"", lat), String.format(Locale.ROOT, "lon=\"%.6f\"", lon));
        // time is opened, filled and closed in one step, so only trkpt remains open for the
        // caller's back(). Instant.toString leaves out the fraction digits when the millis fall on
        // a whole second.
        open(time).write(Instant.ofEpochMilli(millis).toString()).back();
        return this;
    }

    @Override
    public GpxWriter write(String string) {
        super.write(string);
        return this;
    }

    @Override
    public GpxWriter back() {
        // Narrows the return type, so a chain such as trkpt(...).back().back() can still call
        // GpxWriter's methods.
        super.back();
        return this;
    }

    @Override
    public GpxWriter append(char[] chars) {
        // Routed through the String and then the CharSequence overload, so every kind of input
        // reaches the single try block below.
        return append(new String(chars));
    }

    @Override
    public GpxWriter append(String string) {
        return append((CharSequence) string);
    }

    @Override
    public GpxWriter append(CharSequence csq) {
        try {
            // IOException is wrapped unchecked, so none of the chaining methods needs a throws
            // clause.
            w.append(csq);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public GpxWriter append(char c) {
        return append(String.valueOf(c));
    }

    /**
     * The destination when it is a StringBuilder, else null.
     */
    @Override
    public StringBuilder getStringBuilder() {
        return w instanceof StringBuilder ? (StringBuilder) w : null;
    }
}
