/*
 * JSON writer backed by a StringBuilder, whose toString returns everything written so far.
 * writeValue(String) escapes with Apache Commons Text's escapeJson, so the text a"b comes out as
 * "a\"b", and null becomes the bare literal null.
 */
package net.gartevan.lib.io.json;

import java.io.IOException;

import org.apache.commons.text.StringEscapeUtils;

public class JSONStringBuilder extends JSONAppender<StringBuilder> {

    public JSONStringBuilder(StringBuilder string) {
        super(string);
    }

    @Override
    public JSONStringBuilder append(char[] chars) throws IOException {
        out.append(chars);
        return this;
    }

    @Override
    public String toString() {
        return out.toString();
    }

    @Override
    public JSONAppender<StringBuilder> writeValue(String value) {
        if (value == null) {
            out.append("null");
        } else {
            out.append(JSONAppender.QUOTE);
            out.append(StringEscapeUtils.escapeJson(value));
            out.append(JSONAppender.QUOTE);
        }
        return this;
    }
}
