package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.base.TimestampedData;

import java.util.Iterator;

/**
 * Builds a serial by prepending timestamps. The last token is absolute base 32, and each earlier
 * token is a difference to the one after it.
 */
public class SerialTimeWriter<T extends TimestampedData> {

    public static final char SEPARATOR = ';';
    protected StringBuilder serial = new StringBuilder();
    protected Long currentT;

    /*
     * Utils
     *
     */

    // Asserts that timestamp is in X100
    protected void prependTimestamp(long timestampX100) {

        // Integer division truncates, so 123456 is stored as 1234 and read back as 123400.
        long timestampX10 = timestampX100 / 100;

        if (currentT == null) {
            serial.append(Long.toString(timestampX10, 32));
        } else {
            // Inputs must arrive newest first; only then is every difference non-negative.
            serial.insert(0, (Long.toString(currentT - timestampX10, 32)) + SEPARATOR);
        }
        currentT = timestampX10;
    }

    /**
     * @param serial - existing serial for this position
     * @return new serial
     */
    public String merge(TimeSortedSet<T> dSet, String serial) {
        // The descending iterator yields newest first, which merge requires.
        return merge(dSet.descendingIterator(), serial);
    }

    /**
     * @param d      - an iterator that will be iterating with most recent first.
     * @param serial - existing serial for this position
     * @return new serial
     */
    public String merge(Iterator<T> d, String serial) {

        SerialTimeReader serialReader = new SerialTimeReader(serial);

        T dNext = null;
        boolean dHasNext = d.hasNext();
        if (dHasNext) {
            dNext = d.next();
        }
        long timestampX100 = 0;
        boolean serialHasNext = serialReader.hasNext();
        if (serialHasNext) {
            timestampX100 = serialReader.nextTimestamp();
        }

        while (dHasNext) {

            // The existing timestamp wins ties. The equal new one is then written too, with a zero
            // difference.
            if (serialHasNext && dNext.getTimestamp() <= timestampX100) {
                // Existing value is next

                prependTimestamp(timestampX100);

                if (serialReader.hasNext()) {
                    timestampX100 = serialReader.nextTimestamp();
                } else {
                    serialHasNext = false;
                }
            } else {

                // The new value is next
                prependTimestamp(dNext.getTimestamp());
                if (d.hasNext()) {
                    dNext = d.next();
                } else {
                    dHasNext = false;
                }
            }
        }

        // Once the new items run out, the current old timestamp is re-encoded and the rest of the
        // old serial is copied as is. Its next token is a difference from that timestamp.
        if (serialHasNext) {
            prependTimestamp(timestampX100);
            if (!serialReader.remaining().isEmpty()) {
                return serialReader.remaining() + SerialTimeWriter.SEPARATOR + this.serial;
            }
        }

        return this.serial.toString();
    }

    /**
     * Get current serial trail.
     *
     * @return the serial trail as String
     */
    public String getTrail() {
        return serial.toString();
    }

    /**
     * Replaces only the final absolute token, so "a;1v" with 100 becomes "a;34". Without a
     * separator the whole string is replaced.
     */
    public static String unsafeNow(String trail, long secondsX10NowSinceTrailStart) {
        return trail.substring(0, trail.lastIndexOf(";") + 1) + Long.toString(secondsX10NowSinceTrailStart, 32);
    }
}
