package net.gartevan.lib;

/**
 * Formatter adds robustness to any mistyped filename.
 *
 * However, it doesn't actually check for mimeType or any file format constraints.
 * Indeed, only provides a set of methods for you to select.
 */
public interface FileNamer {

    String extension();

    /**
     * Format given name so extension is included.
     */
    default String formatName(String name) {
        // The check is case-sensitive, so "report.ZIP" does not match and becomes
        // "report.ZIP.zip". A null name throws at endsWith.
        if (hasExtension(name)) {
            return justFormatName(name);
        } else {
            // The extension is added before cleaning, so accents and commas are handled in the
            // full name.
            return justFormatName(name + extension());
        }
    }

    default String justFormatName(String name) {
        name = StringUtils.stripAccents(name);
        return removeCommas(name);
    }

    default boolean hasExtension(String name) {
        return name.endsWith(extension());
    }

    static String removeCommas(String name) {
        // Every comma becomes an underscore, e.g. "a,b.csv" becomes "a_b.csv".
        return name.replace(",", "_");
    }

    interface Gpx extends FileNamer {
        default String extension() {
            return ".gpx";
        }
    }

    interface Csv extends FileNamer {
        default String extension() {
            return ".csv";
        }
    }

    interface Kml extends FileNamer {
        default String extension() {
            return ".kml";
        }
    }

    /**
     * Add ".zip" into given name, avoiding duplicate if name already ends with it.
     */
    interface Zip extends FileNamer {
        default String extension() {
            return ".zip";
        }
    }
}
