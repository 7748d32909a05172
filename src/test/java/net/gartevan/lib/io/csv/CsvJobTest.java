/*
 * Writes rows with CSVWriter into a string, then reads them back by column name with
 * CSVWithHeaderParser. A second test checks the exact text written for a row of empty values and
 * for an empty row.
 */
package net.gartevan.lib.io.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class CsvJobTest {

    @Test
    public void writtenCsvReadsBackByColumnName() throws Exception {
        StringWriter out = new StringWriter();
        CSVWriter w = new CSVWriter(new PrintWriter(out), "name", "count", "note");
        // The note holds quotes and a comma, and the test expects it to read back unchanged, so
        // the writer must escape it.
        w.set("name", "Ann").set("count", 3).set("note", "say \"hi\", go").nextLine();
        // add fills columns in header order and leaves "note" unset, which the test expects to
        // read back as null, just like an unknown column name.
        w.add("Bob").add(5).nextLine();
        w.flush();
        CSVWithHeaderParser p = new CSVWithHeaderParser(new BufferedReader(new StringReader(out.toString())));
        // Both rows are read before hasNextLine is checked, so exactly two data rows are expected
        // after the header.
        CSVWithHeaderParser.Line a = p.nextLine(), b = p.nextLine();
        assertFalse(p.hasNextLine());
        assertEquals("Ann", a.getValue("name"));
        assertEquals("3", a.getValue("count"));
        assertEquals("say \"hi\", go", a.getValue("note"));
        assertEquals("Bob", b.getValue("name"));
        assertEquals("5", b.getValue("count"));
        assertEquals(null, b.getValue("note"));
        assertEquals(null, b.getValue("missing"));
    }

    @Test
    public void rowOfEmptyValuesKeepsItsColumns() throws Exception {
        StringWriter out = new StringWriter();
        CSVWriter w = new CSVWriter(new PrintWriter(out));
        w.addNullableString(null).addNullableString(null).nextLine();
        // The second nextLine comes with no values added, and the expected text shows it writes
        // nothing.
        w.add("x").add("y").nextLine().nextLine();
        w.flush();
        // No column names were given, so no header line is expected, and the two nulls give a lone
        // comma.
        assertEquals(String.format(",%nx,y%n"), out.toString());
    }
}
