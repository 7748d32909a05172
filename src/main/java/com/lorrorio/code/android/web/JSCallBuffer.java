package com.lorrorio.code.android.web;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.logging.Logger;

/**
 * Our special calls buffer for JS with support for defined one time calls (registered call which used to replace the eventual already existing one).
 */
public class JSCallBuffer {

    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(JSCallBuffer.class.getName());

    /**
     * KEY constant to register our "one time" calls.
     *
     * Enum ordinal corresponds to getKeyEnum() static method.
     */
    public static enum KEY {
        /**
         * getKeyEnum maps numbers to keys by ordinal, so reordering or inserting constants changes
         * which key a number refers to.
         */
        SERVER_DELTA,
        CSS_ANIMATIONS,
        ORIENTATION,
        EXECUTION_MODE,
        LOCATION_STATUS,
        POSITION_ESTIMATE,
        MATCHED_POS,
        TRACKING_MODE,
        LOCAL_MATCHING_SETTING,
        LOCAL_DECLARATION,
        ENABLE_READONLY_MODE,
        MULTI_BLOCK_FLAG,

    }

    /**
     * Static holder.
     */
    private static final class Holder {
        /**
         * Built on the first call to get() through the holder class; the instance methods
         * themselves take no lock.
         */
        private static final JSCallBuffer singleton = new JSCallBuffer();
    }

    /**
     * Flag telling us whether or not this buffer has been flush.
     */
    boolean isFlushed = false;

    /**
     * Our internal buffer.
     */
    ArrayList<String> buffer = new ArrayList<String>();

    /**
     * Unique call map.
     */
    EnumMap<KEY, Integer> uniqueCallsMap = new EnumMap<JSCallBuffer.KEY, Integer>(KEY.class);

    /**
     * Static getter of the singleton instance.
     *
     * @return the singleton instance
     */
    public static JSCallBuffer get() {
        return Holder.singleton;
    }

    /**
     * Hidden private constructor.
     */
    private JSCallBuffer() {
    }

    /**
     * Get the KEY from an ordinal.
     *
     * @param ordinal the KEY.ordinal()
     * @return the matching KEY, or null if out of range
     */
    public static KEY getKeyEnum(short ordinal) {
        KEY result = null;

        // Ordinals outside 0 to values().length - 1 give null; with the twelve current keys, 12 or
        // -1 both return null.
        if (ordinal >= 0 && ordinal < KEY.values().length) {
            result = KEY.values()[ordinal];
        }

        return result;
    }

    /**
     * Adds a new JS call at the end of the buffer.
     *
     * @param command
     */
    public void addCall(String command) {
        buffer.add(command);
    }

    /**
     * Add or update a unique call.
     *
     * @param key
     * @param command
     * @return true if the buffer changed
     */
    public boolean setCall(KEY key, String command) {

        // A key holds the buffer index of its call, so a replacement keeps the call's original
        // position among the others.
        if (uniqueCallsMap.containsKey(key)) {
            Integer index = uniqueCallsMap.get(key);

            if (buffer.size() > index) {
                // An identical command leaves the buffer unchanged, and the false return lets
                // callers skip running it again.
                if (buffer.get(index).equals(command)) {
                    // No change nothing
                    return false;
                } else {
                    // Just set the new value
                    buffer.set(index, command);

                    return true;
                }
            } else {
                // An index past the end means map and buffer are out of step; the key is remapped
                // to a newly appended call.
                log.severe("Borken unique calls mapping for " + key + " index=" + index + " >= " + buffer.size());
                // Just plug it by adding
            }
        }

        // The index is read before the add, so it points at the new command; with 3 calls buffered
        // the key maps to 3.
        uniqueCallsMap.put(key, buffer.size());
        buffer.add(command);

        return true;
    }

    /**
     * Return true when there is command to run.
     *
     * @return true if the buffer is not empty
     */
    public boolean notEmpty() {
        return !buffer.isEmpty();
    }

    /**
     * Aggregate together all JS commands and flush known and unknown commands.
     *
     * @return the aggregated commands
     */
    public String flush() {
        StringBuilder sb = new StringBuilder();

        // Calls are joined in insertion order, each followed by a semicolon: ["a()", "b()"] gives
        // "a();b();".
        for (String command : buffer) {
            sb.append(command);
            sb.append(";");
        }

        // Map and buffer are emptied together so no key keeps an index into the new, empty buffer.
        uniqueCallsMap.clear();
        buffer.clear();

        isFlushed = true;

        return sb.toString();
    }

    /**
     * Reset.
     */
    public void clear() {
        // Replaces both collections but leaves isFlushed unchanged.
        buffer = new ArrayList<String>();
        uniqueCallsMap = new EnumMap<JSCallBuffer.KEY, Integer>(KEY.class);
    }

    public boolean isFlushed() {
        return isFlushed;
    }

}
