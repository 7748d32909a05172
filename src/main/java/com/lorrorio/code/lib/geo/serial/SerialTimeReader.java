/*
 * Walks a ';'-separated, base-32 serial trail from its end toward its start, one token at a time.
 * The last token is an absolute timestamp, and each earlier token is a difference subtracted from
 * the running timestamp, so entries come out newest first. The reader keeps one token read ahead
 * in next: the constructor reads the first, and next() returns it and reads the following one.
 * nextTimestamp scales the stored value by 100 before returning it.
 */
package com.lorrorio.code.lib.geo.serial;

import java.util.Iterator;

public class SerialTimeReader implements Iterator<String> {
    final String serial;
    protected int cursor; // Cursor at the beginning of the symbol for global timestamp, then timestamp diff, then NEXT DATA
    protected String next;
    protected Token what; // What was next
    protected long timestamp;

    public SerialTimeReader (String serial) {
        if (serial == null || serial.isEmpty()) {
            this.serial = null;
            return;
        }

        this.serial = serial;
        // Starting past the last character lets the first --cursor land on it; a null or empty
        // serial skips this, leaving next null so hasNext is false.
        cursor = serial.length();
        step();
    }

    protected boolean stepNoParsing() {

        if (cursor == -1) {
            next = null;
            return false;
        } else {

            StringBuffer token = new StringBuffer();

            char c;
            // Stops on a separator, leaving cursor on it, or at -1 after the first character; e.g.
            // for "5;a" the first pass yields "a" with cursor 1, the second yields "5" with cursor
            // -1, and the third sets next to null.
            while (--cursor >= 0 && (c = serial.charAt(cursor)) != SerialTimeWriter.SEPARATOR) {
                token.insert(0, c);
            }
            next = token.toString();
            return true;
        }

    }

    protected void step() {
        if (stepNoParsing()) {
            // e.g. for "5;a", "a" sets timestamp to 10, then "5" makes it 10 - 5 = 5;
            // nextTimestamp reports these as 1000 and 500.
            if (what == null) {
                what = Token.TIMESTAMP;
                timestamp = Long.valueOf(next, 32);
            } else {
                timestamp -= Long.valueOf(next, 32);
            }
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public Token peekToken() {
        return what;
    }

    public long nextTimestamp() {
        if (what != Token.TIMESTAMP) throw new RuntimeException(what + " is not timestamp");

        // Captured before next() because stepping subtracts the following difference from
        // timestamp.
        long timestampX100 = timestamp * 100;
        next();
        return timestampX100;
    }

    @Override
    @Deprecated
    public String next() {
        String ret = next;
        step();
        return ret;
    }

    public String remaining() {
        // Unread prefix, ending in the separator the cursor sits on, plus the token already read
        // into next; for "5;a" right after construction this is "5;a" again.
        return serial.substring(0, cursor + 1) + (hasNext() ? next : "");
    }

    @Override
    @Deprecated
    public void remove() {
    }

    public enum Token {GEOHASH, WHATEVER, TIMESTAMP}

}
