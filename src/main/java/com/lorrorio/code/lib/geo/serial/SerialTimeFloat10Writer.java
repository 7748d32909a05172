package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimestampedData;

/**
 * For Integer <-> Float: 1f = 10. Can be used to serialize Float if shifting the comma by only one character is acceptable.
 *
 * @param <T> - The type of each TimestampData to be written in this "trail"
 */
public abstract class SerialTimeFloat10Writer<T extends TimestampedData> extends SerialTimeWhateverWriter<T, Float> {
    @Override
    public String serialize(Float aFloat) {
        // Keeps one decimal as a base-32 integer: 2.34f * 10 = 23.4 rounds to 23, which is written
        // as "n".
        return Integer.toString(Math.round(aFloat * 10), 32);
    }

    @Override
    public SerialTimeWhateverReader<Float> reader(String serial) {
        return new SerialTimeWhateverReader<Float>(serial) {
            @Override
            public Float deserialize(String token) {
                // Reading "n" back gives 23 / 10 = 2.3f, so any second decimal is lost.
                return Integer.valueOf(token, 32) / 10f;
            }
        };
    }

}
