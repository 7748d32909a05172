/*
 * Renders log records as HTML into a NaiveHTML writer. Construction attaches the handler to a
 * logger, publish turns each record into escaped markup, and close detaches it. Records without a
 * throwable become a span followed by a line break, wrapped in strong only for levels from WARNING
 * up to below SEVERE. Records with a throwable become a collapsed details block holding the stack
 * trace. notEmpty records whether anything was written.
 */
package net.gartevan.lib.io.html;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.text.StringEscapeUtils;

@SuppressWarnings("WeakerAccess")
public class HTMLogHandler extends Handler {

    /**
     * Level thresholds: INFO (800) is below WARNING (900) and renders plain, while WARNING itself
     * gets strong.
     */
    private static final int STRONG = Level.WARNING.intValue();
    private static final int EMPHASIS = Level.SEVERE.intValue();
    private static final Formatter MESSAGES = new SimpleFormatter();

    protected NaiveHTML<?> out;
    protected Logger log;
    protected boolean notEmpty;

    public HTMLogHandler(NaiveHTML<?> out, Logger log) {
        this.out = out;
        this.log = log;
        log.addHandler(this);
    }

    //Move an existing handler
    public HTMLogHandler(HTMLogHandler handler) {
        this(handler.out, handler.log);
        // The new handler is registered before the old one is closed, so the logger has a handler
        // throughout.
        handler.close();
    }

    @Override public void close() throws SecurityException {
        flush();
        log.removeHandler(this);
        // The fields are cleared after removal, so a closed handler must not receive further
        // records.
        out = null;
        log = null;
    }

    @Override public boolean isLoggable(LogRecord record) {
        return super.isLoggable(record);
    }

    public Logger getLog() { return log; }

    @Override public void publish(LogRecord record) {
        // formatMessage fills the record's parameters into the raw message.
        String message = MESSAGES.formatMessage(record);
        Throwable throwable = record.getThrown();
        if (throwable == null) {
            int level = record.getLevel().intValue();
            if (level < STRONG) {
                out.span().write(StringEscapeUtils.escapeHtml4(message)).back().br();
            } else if (level < EMPHASIS) {
                out.span().strong().write(StringEscapeUtils.escapeHtml4(message)).back().back().br();
            } else {
                out.span().write(StringEscapeUtils.escapeHtml4(message)).back().br();
            }
        } else {
            // The summary shows the message, and the hidden body holds the exception class name,
            // its message if any, and one span per stack frame.
            out.details(false)
                .summary().write(StringEscapeUtils.escapeHtml4(message)).back()
                .span().write(StringEscapeUtils.escapeHtml4(throwable.getClass().getSimpleName()));
            if (throwable.getMessage() != null)
                out.write(": ").write(StringEscapeUtils.escapeHtml4(throwable.getMessage()));
            out.back()
                .br();
            for (StackTraceElement element : throwable.getStackTrace()) {
                out.span().write(" at ").write(StringEscapeUtils.escapeHtml4(element.toString())).back().br();
            }
            out.back();
        }
        notEmpty = true;
    }

    @Override public void flush() {}

    public boolean isNotEmpty() { return notEmpty; }
}
