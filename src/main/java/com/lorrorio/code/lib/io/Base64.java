/*
 * Reproduces Android's Base64 flag handling on top of java.util.Base64. Encoding chooses the
 * alphabet and padding, then wraps lines itself; decoding strips whitespace first.
 */
package com.lorrorio.code.lib.io;

/**
 * android.util.Base64's encodeToString and decode, over java.util.Base64. The flags are
 * Android's bits: 0 (DEFAULT) pads with '=' and ends each line of 76 characters, the last one
 * included, with '\n'.
 */
public class Base64 {

    /**
     * Same bit values as android.util.Base64, combined with OR; for example, NO_WRAP | URL_SAFE is
     * 10.
     */
    private static final int NO_PADDING = 1, NO_WRAP = 2, CRLF = 4, URL_SAFE = 8;
    private static final int LINE = 76;

    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) encoder = encoder.withoutPadding();
        String s = encoder.encodeToString(input);
        if ((flags & NO_WRAP) != 0) return s;
        String eol = (flags & CRLF) != 0 ? "\r\n" : "\n";
        // Capacity leaves room for one line end per started 76-character line; for example, 100
        // characters get two.
        StringBuilder sb = new StringBuilder(s.length() + (s.length() / LINE + 1) * eol.length());
        // Empty input yields an empty string with no line end.
        for (int i = 0; i < s.length(); i += LINE)
            sb.append(s, i, Math.min(i + LINE, s.length())).append(eol);
        return sb.toString();
    }

    /**
     * Line breaks and other whitespace are skipped; padding may be missing.
     *
     * @throws IllegalArgumentException if the input is not valid base 64
     */
    public static byte[] decode(String str, int flags) {
        // The decoders reject characters outside their alphabet, so whitespace has to be removed
        // before decoding.
        String s = str.replaceAll("\\s", "");
        return ((flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(s);
    }
}
