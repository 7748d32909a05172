/*
 * Reads serial trails that alternate timestamps with values: from the end, an absolute timestamp,
 * its value, then a difference, its value, and so on. step tracks which kind of token is held in
 * next, and subclasses turn value tokens into D through deserialize. Each pair is read as
 * nextTimestamp followed by nextWhateverValue, the order nextTimeWhatever uses; calling them out
 * of turn throws.
 */
package com.lorrorio.code.lib.geo.serial;

public abstract class SerialTimeWhateverReader<D> extends SerialTimeReader {

    protected D value;

    public SerialTimeWhateverReader (String serial) {
        super(serial);
    }

    /*
     * Override
     *
     */

    @Override
    protected void step() {
        // Also runs from the base constructor; there the first token is always the timestamp, so
        // deserialize is never called before the subclass is built.
        if (stepNoParsing())
            if (what == null) {
                what = Token.TIMESTAMP;
                timestamp = Long.valueOf(next, 32);
            } else
                switch (what) {
                    case TIMESTAMP:
                        what = Token.WHATEVER;
                        // The value is parsed as soon as it is read ahead and kept in value, so
                        // nextWhateverValue can still return it after next() has moved on to the
                        // following difference.
                        value = deserialize(next);
                        break;
                    case WHATEVER:
                        what = Token.TIMESTAMP;
                        timestamp -= Long.valueOf(next, 32);
                        break;
                }
    }

    public TimeWhatever<D> nextTimeWhatever() {
        long timestamp = nextTimestamp();
        D whatever = nextWhateverValue();
        return new TimeWhatever<>(timestamp, whatever);
    }

    public D nextWhateverValue() {
        if (what != Token.WHATEVER) throw new RuntimeException(what + " is not whatever");

        next();
        return value;
    }

    public abstract D deserialize(String serialized);

    public static class TimeWhatever<T> {
        public long t;
        public T value;

        public TimeWhatever (long t, T value) {
            this.t = t;
            this.value = value;
        }

        @Override
        public String toString() {
            return value + " (" + t + ")";
        }
    }
}
