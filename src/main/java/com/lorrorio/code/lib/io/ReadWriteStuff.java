/*
 * Helpers for reading streams. allLines wraps the stream in a UTF-8 reader and collects its lines.
 */
package com.lorrorio.code.lib.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Reading and writing helpers for streams.
 */
public class ReadWriteStuff {

    /**
     * Reads the UTF-8 stream to its end, without closing it, and joins its lines with separator
     * (line ends dropped). A read failure comes out as an UncheckedIOException.
     */
    public static String allLines(InputStream in, String separator) {
        // The reader is never closed, so the caller still owns the stream. An empty stream gives
        // an empty string, and malformed UTF-8 is replaced rather than thrown.
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining(separator));
    }
}
