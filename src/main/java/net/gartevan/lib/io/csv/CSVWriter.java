/*
 * Builds CSV output one row at a time in a reusable cell buffer and prints it to a PrintWriter.
 * With a header the column count is fixed and cells can be set by name or by index; without one,
 * each add or empty call grows the row by one cell. set and add fill cells, and nextLine prints
 * and clears them. flush completes any pending row before flushing the writer.
 */
package net.gartevan.lib.io.csv;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;

import net.gartevan.lib.array.Arrayz;

import org.apache.commons.lang3.time.FastDateFormat;

public class CSVWriter {

    public static final char CSV_QUOTE = '\"';
    /**
     * Characters that force quoting besides the separator, boxed so Arrayz.indexOf can search
     * them.
     */
    public static final Character[] ESCAPE_GLOB = new Character[] {CSV_QUOTE, '\r', '\n'};

    final PrintWriter writer;
    final char separator;
    String[] header;
    String[] currentLine;
    /**
     * Cell count of the current row: fixed at the header length, or grown by enlargeLine when
     * there is no header.
     */
    int lineSize;
    /**
     * Where the next add writes; zero means nothing is pending for the row.
     */
    int nextIndexInLine;

    public CSVWriter(PrintWriter writer, String... header) {
        this(writer, ',', header);
    }

    public CSVWriter(PrintWriter writer, char separator, String... header) {
        this.writer = writer;
        this.separator = separator;
        if (header.length == 0) {
            this.header = null;
            this.currentLine = new String[42];
            this.lineSize = 0;
            this.nextIndexInLine = 0;
        } else {
            setHeader(header);
        }
    }

    public void setHeader(String... header) {
        // The header can be set only once, and only before any headerless cell has been added.
        if (this.header != null || this.lineSize > 0) {
            throw new IllegalStateException();
        }
        this.header = header;
        this.currentLine = new String[header.length];
        this.lineSize = header.length;
        // Header names go into the buffer unescaped, and leaving nextIndexInLine at the header
        // length makes nextLine print them as the first row.
        for (nextIndexInLine = 0; nextIndexInLine < header.length; nextIndexInLine++) {
            currentLine[nextIndexInLine] = header[nextIndexInLine];
        }
        nextLine();
    }

    //sets the value as is, without escaping
    public CSVWriter setUnquote(int index, String value) {
        if (index > this.lineSize) throw new IndexOutOfBoundsException();
        // A null cell counts as unset here, so a cell cleared with empty can be set again in the
        // same row.
        if (this.currentLine[index] != null) throw new IllegalStateException("Key " + (this.header != null ? this.header[index] : String.valueOf(index)) + " already set");
        this.currentLine[index] = value;
        // The next add continues after the furthest cell set, e.g. set(4, ...) on a fresh row
        // makes the following add write to index 5.
        this.nextIndexInLine = Math.max(this.nextIndexInLine, index) + 1;
        return this;
    }

    protected void enlargeLine() {
        // With a header the row size is fixed, so add walks along the header columns instead of
        // growing the row.
        if (this.header != null) {
            return;
        }
        int newSize = ++this.lineSize;
        if (this.currentLine.length < newSize) {
            this.currentLine = Arrays.copyOf(this.currentLine, newSize + 10);
        }
    }

    public CSVWriter add(String string) {
        enlargeLine();
        return set(nextIndexInLine, string);
    }

    /**
     * Keeps a null value as an empty cell instead of passing null to escapeCsv, which needs a
     * non-null string.
     */
    public CSVWriter addNullableString(String value) {
        return value == null ? empty() : add(value);
    }

    public CSVWriter add(long value) {
        enlargeLine();
        return set(nextIndexInLine, value);
    }

    public CSVWriter add(boolean value) {
        enlargeLine();
        return set(nextIndexInLine, value);
    }

    public CSVWriter add(Calendar calendar, FastDateFormat dateFormat) {
        enlargeLine();
        return set(nextIndexInLine, calendar, dateFormat);
    }

    public CSVWriter set(int key, String string) {
        return setUnquote(key, escapeCsv(string, this.separator));
    }

    public CSVWriter set(int key, long value) {
        return setUnquote(key, Long.toString(value));
    }

    public CSVWriter set(int key, boolean value) {
        return setUnquote(key, value ? "true" : "false");
    }

    public CSVWriter set(int key, Calendar calendar, FastDateFormat dateFormat) {
        return setUnquote(key, escapeCsv(dateFormat.format(calendar), this.separator));
    }

    public CSVWriter set(String key, String value) {
        return set(indexOf(key), value);
    }

    public CSVWriter set(String key, long value) {
        return set(indexOf(key), value);
    }

    public CSVWriter set(String key, boolean value) {
        return set(indexOf(key), value);
    }

    public CSVWriter set(String key, Calendar calendar, FastDateFormat dateFormat) {
        return set(indexOf(key), calendar, dateFormat);
    }

    public CSVWriter empty(String key) {
        return empty(indexOf(key));
    }

    public CSVWriter empty(int key) {
        return setUnquote(key, null);
    }

    public CSVWriter empty() {
        enlargeLine();
        return setUnquote(this.nextIndexInLine, null);
    }

    protected boolean lineIsEmpty() {
        for (int i = 0; i < lineSize; i++) {
            if (this.currentLine[i] != null) {
                return false;
            }
        }
        return true;
    }

    public CSVWriter nextLine() {
        // A line with nothing added since the last one prints nothing. A line of null cells prints
        // as empty fields.
        if (nextIndexInLine == 0) {
            return this;
        }
        int i = 0;
        // Every cell but the last is followed by a separator and cleared, so cells x, null, y
        // print as x,,y.
        for (; i < lineSize - 1; i++) {
            String s = this.currentLine[i];
            if (s != null) {
                this.writer.print(s);
                this.currentLine[i] = null;
            }
            this.writer.print(separator);
        }
        String s = this.currentLine[i];
        if (s != null) {
            this.writer.print(s);
            this.currentLine[i] = null;
        }
        //start a new line
        nextIndexInLine = 0;
        // Headerless rows shrink back to zero, so the next row is sized by its own adds.
        if (this.header == null) {
            this.lineSize = 0;
        }
        this.writer.println();
        return this;
    }

    protected int indexOf(String key) {
        if (header != null) {
            for (int i = 0; i < header.length; i++) {
                if (header[i].equals(key)) {
                    return i;
                }
            }
        }
        // Also reached when there is no header, so lookups by name work only in header mode.
        throw new IndexOutOfBoundsException(key + " not found");
    }

    public void flush() throws IOException {
        if (nextIndexInLine > 0) {
            nextLine();
        }
        writer.flush();
    }


    public static String escapeCsv(String value, char separator) {
        // A quoted copy with doubled quotes is built during the scan, but it is used only if a
        // quote, CR, LF or the separator turns up: a"b becomes "a""b", while ab is returned
        // unchanged.
        StringBuilder sb = new StringBuilder(CSVWriter.CSV_QUOTE + "");
        boolean escape = false;
        for (int j = 0; j < value.length(); j++) {
            char c = value.charAt(j);
            if (c == CSVWriter.CSV_QUOTE) {
                sb.append(CSVWriter.CSV_QUOTE);
            }
            sb.append(c);
            escape |= Arrayz.indexOf(0, ESCAPE_GLOB, Character.valueOf(c)) != -1 || c == separator;
        }
        if (!escape) return value;
        return sb.append(CSVWriter.CSV_QUOTE).toString();
    }
}
