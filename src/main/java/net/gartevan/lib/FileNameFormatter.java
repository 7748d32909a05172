/*
 * Returns a fresh FileNamer for zip or csv names on each call; both rely on FileNamer's defaults
 * for accent stripping and comma replacement.
 */
package net.gartevan.lib;

public class FileNameFormatter {

    private static class ZipFormatter implements FileNamer.Zip {

        /**
         * If zip, validates given name has the allowed extension.
         * If not, add it.
         */
        @Override
        public String formatName(String name) {
            // endsWith is case-sensitive, so "A.ZIP" becomes "A.ZIP.zip".
            if (hasExtension(name)) {
                return FileNamer.Zip.super.justFormatName(name);
            } else {
                return FileNamer.Zip.super.formatName(name);
            }
        }
    }

    private static class CsvFormatter implements FileNamer.Csv {
    }

    public static FileNamer zip() {
        return new ZipFormatter();
    }

    public static FileNamer csv() {
        return new CsvFormatter();
    }
}
