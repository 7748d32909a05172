package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimestampedData;

/**
 * Can be used to write any int32 value which can be "tracked", such as height, speed, energy, etc...
 *
 * @param <T> - The type of each TimestampData to be written in this "trail"
 */
public abstract class SerialTimeInt32Writer<T extends TimestampedData> extends SerialTimeWhateverWriter<T, Integer> {


    @Override
    public String serialize(Integer integer) {
        // Base 32 keeps the sign, so -40 is written as "-18".
        return Integer.toString(integer, 32);
    }

    @Override
    public SerialTimeWhateverReader<Integer> reader(String serial) {
        return new SerialTimeWhateverReader<Integer>(serial) {
            @Override
            public Integer deserialize(String token) {
                // Unlike SerialTimeInt32Reader, a malformed token throws NumberFormatException
                // here.
                return Integer.valueOf(token, 32);
            }
        };
    }
}
