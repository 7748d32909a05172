/*
 * Builds a serial trail of timestamp and value pairs by prepending, newest entry first, and merges
 * new items with a stored trail read through the subclass's reader. Each pair is written as a
 * timestamp then a value, so reading from the end sees each value after its timestamp. serial,
 * currentT and currentWhateverValue are shared with the timestamp code of SerialTimeWriter and
 * change on every prepend. When a value repeats the last one written, the newer pair is dropped,
 * so a run of equal values keeps only its oldest entry, apart from the pair holding the absolute
 * timestamp, which is never removed.
 */
package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimestampedData;

import java.util.Iterator;

public abstract class SerialTimeWhateverWriter<T extends TimestampedData, D> extends SerialTimeWriter<T> {

    public static int ENOUGH_DELAY_TO_WRITE_SAME_VALUE = 1000 * 6;

    D currentWhateverValue;

    /*
     * Utils
     *
     */

    protected void prependValue(D whatever) {
        this.currentWhateverValue = whatever;
        serial.insert(0, serialize(whatever) + SerialTimeWriter.SEPARATOR);
    }

    // Asserts that timestamp is in X100
    public void prependValues(long timestampX100, D whatever) {
        // With timestamps 1000, 700 and 400 all carrying value 5, the first two calls give
        // "5;3;5;a" and currentT 7; the third finds "5;3;" in front, drops it, restores currentT
        // to 7 + 3 = 10 and writes "5;6;5;a", so the entry at 700 is gone.
        if (currentWhateverValue != null && currentWhateverValue.equals(whatever)) {
            // Last whatever value is the same as new whatever value

            int len = serial.length();

            int i = 0;
            int separatorSeenN = 0;
            int previousPotentialT = 0;
            // Finds the end of the front pair: previousPotentialT marks the start of its
            // difference token, and i stops just past the second separator.
            while (i<len && separatorSeenN < 2) {
                char c = serial.charAt(i);
                if (c == SerialTimeWriter.SEPARATOR) {
                    separatorSeenN ++;
                    if (separatorSeenN == 1) previousPotentialT = i+1;
                }
                i++;
            }

            // i equals len when the serial holds a single pair; that pair carries the absolute
            // timestamp and is kept, and the new pair is still prepended.
            if (i != len) {
                // A previous data must be removed
                // Merge timestamp
                long diff = Long.parseLong(serial.substring(previousPotentialT, i-1), 32);
                serial = new StringBuilder(serial.substring(i));
                if (serial.length() == 0) currentT = null;
                else currentT += diff;
            }
            prependTimestamp(timestampX100);
            prependValue(whatever);
        } else {
            // Last whatever value is different than, or unset
            prependTimestamp(timestampX100);
            prependValue(whatever);
        }
    }


    /*
     * Override
     *
     */

    @Override
    public String merge(Iterator<T> newItems, String stored) {

        // The stored trail is read newest first, so newItems must also come newest first for the
        // two streams to merge in descending time order.
        SerialTimeWhateverReader<D> storedReader = reader(stored);

        T dNext = null;
        boolean dHasNext = newItems.hasNext();
        if (dHasNext) {
            dNext = newItems.next();
        }
        long timestampX100 = 0;
        D whatever = null;
        boolean whateverStillHasNext = storedReader.hasNext();
        if (whateverStillHasNext) {
            timestampX100 = storedReader.nextTimestamp();
            whatever = storedReader.nextWhateverValue();
        }

        while (dHasNext) {

            // A stored pair at the same time as the new item or later goes first; on a tie the
            // stored pair is not written, so the new item replaces it.
            if (whateverStillHasNext && dNext.getTimestamp() <= timestampX100) {
                // Existing value is next

                if (!dHasNext || dNext.getTimestamp() != timestampX100) {
                    prependValues(timestampX100, whatever);
                }

                if (storedReader.hasNext()) {
                    timestampX100 = storedReader.nextTimestamp();
                    whatever = storedReader.nextWhateverValue();
                } else {
                    whateverStillHasNext = false;
                }
            } else {

                // The new Whatever is next
                D newValue = getWhatever(dNext, this.currentWhateverValue, currentT);
                if (newValue != null) {
                    prependValues(dNext.getTimestamp(), newValue);
                }
                if (newItems.hasNext()) {
                    dNext = newItems.next();
                } else {
                    dHasNext = false;
                }
            }
        }

        // Once the new items run out, up to two more stored pairs pass through prependValues, then
        // the unread rest of the stored text is copied in front unchanged; it begins with a
        // difference relative to the last stored timestamp, which currentT now holds.
        if (whateverStillHasNext) {
            prependValues(timestampX100, whatever);
            if (storedReader.hasNext()) {
                prependValues(storedReader.nextTimestamp(), storedReader.nextWhateverValue());
            }
            if (!storedReader.remaining().isEmpty()) {
                return storedReader.remaining() + SerialTimeWriter.SEPARATOR + serial;
            }
        }

        return serial.toString();
    }

    /*
     * Interface
     *
     */

    public abstract D getWhatever(T next, D previousValue, Long prevTimestampX10);

    public abstract SerialTimeWhateverReader<D> reader(String serial);

    public abstract String serialize(D whatever);

}
