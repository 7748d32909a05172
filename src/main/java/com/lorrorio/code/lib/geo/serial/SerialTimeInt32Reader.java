/*
 * Reads a serial trail whose values are base-32 integers, e.g. "a" is 10; a token that does not
 * parse yields a null value instead of an exception.
 */
package com.lorrorio.code.lib.geo.serial;

public class SerialTimeInt32Reader extends SerialTimeWhateverReader<Integer> {

    public SerialTimeInt32Reader(String serial) {
        super(serial);
    }

    @Override
    public Integer deserialize(String serialized) {
        try {
            return Integer.parseInt(serialized, 32);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

}
