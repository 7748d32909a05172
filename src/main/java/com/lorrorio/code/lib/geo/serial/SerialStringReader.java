/*
 * Reads a serial trail whose value tokens are kept as raw strings, returned unchanged.
 */
package com.lorrorio.code.lib.geo.serial;

public class SerialStringReader extends SerialTimeWhateverReader<String> {

    public SerialStringReader(String serial) {
        super(serial);
    }

    @Override
    public String deserialize(String serialized) {
        return serialized;
    }
}
