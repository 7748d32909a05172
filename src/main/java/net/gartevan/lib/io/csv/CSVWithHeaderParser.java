/*
 * Reads comma-separated text, taking the first line as column names and then keeping one line of
 * lookahead in currentLine. Callers loop on hasNextLine and nextLine. Each call turns the buffered
 * line into a Line, whose cells are matched by the shared regex, unescaped and stored by column
 * position, then looked up by index or by header name.
 */
package net.gartevan.lib.io.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.array.set.ArraySetStringNotNullable;

import org.apache.commons.text.StringEscapeUtils;

public class CSVWithHeaderParser {

    private static final Logger log = Logger.getLogger(CSVWithHeaderParser.class.getName());

    /**
     * Each match starts at a comma, a newline or the line start, and captures either a
     * double-quoted field, which may hold doubled quotes, or a run with no quote, comma or
     * newline.
     */
    Pattern splitLineRegexPattern = Pattern.compile("(?:,|\\n|^)(\"[^\"]*(?:\"\"[^\"]*)*\"|[^\",\\n]*|(?:\\n|$))");

    BufferedReader bufferedReader;
    String currentLine;
    public String[] header;

    public CSVWithHeaderParser(InputStream inputStream) throws IOException {
        this(new BufferedReader(new InputStreamReader(inputStream)));
    }

    public CSVWithHeaderParser(BufferedReader bufferedReader) throws IOException {
        this.bufferedReader = bufferedReader;
        parseHeader();
        // Primes the lookahead so hasNextLine can answer before the first nextLine call.
        this.currentLine = this.bufferedReader.readLine();
    }

    protected void parseHeader() throws IOException {
        ArraySetStringNotNullable headerSet = new ArraySetStringNotNullable(32);
        String headerLine = this.bufferedReader.readLine();
        Matcher lineMatcher = splitLineRegexPattern.matcher(headerLine);
        while (lineMatcher.find()) {
            headerSet.addUnique(StringEscapeUtils.unescapeCsv(lineMatcher.group(1)));
        }
        this.header = headerSet.unwrap(false);
    }

    public boolean hasNextLine() {
        // A blank line ends iteration even if more lines follow it.
        return this.currentLine != null && !this.currentLine.isEmpty();
    }

    /**
     * Call only after hasNextLine returns true, since a null line cannot be handed to the matcher.
     */
    public Line nextLine() throws IOException{
        Line line = new Line(currentLine);
        currentLine = bufferedReader.readLine();
        return line;
    }

    public int getHeaderIndex(String header) {
        return Arrayz.indexOf(0, this.header, header);
    }

    public class Line {
        /**
         * One slot per header column: cells beyond the header are logged and dropped, and missing
         * trailing cells stay null.
         */
        String[] values = new String[header.length];

        protected Line(String line) {
            Matcher lineMatcher = splitLineRegexPattern.matcher(line);
            int i = 0;
            if (line.startsWith(",")) {
                values[i++] = null;
            }
            while (lineMatcher.find()) {
                String value = StringEscapeUtils.unescapeCsv(lineMatcher.group(1));
                if (i < values.length) {
                    values[i++] = value;
                } else {
                    log.warning("Ignoring value \"" + value + "\" because it has no header associated");
                }
            }
        }

        //returns null if no value exists for this item
        public String getValue(int headerIndex) {
            // A negative index yields null rather than failing.
            if (headerIndex < 0) return null;
            String value = values[headerIndex];
            if (value != null) {
                // Whitespace-only cells count as absent, so both "  " and "" return null.
                value = value.trim();
                if (value.isEmpty()) {
                    return null;
                }
            }
            return value;
        }

        public String getValue(String headerItem) {
            return getValue(getHeaderIndex(headerItem));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
