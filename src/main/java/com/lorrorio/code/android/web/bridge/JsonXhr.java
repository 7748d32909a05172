/*
 * Describes an HTTP request made on behalf of the page: its URL, method, body, headers, cache flag
 * and the names of its success and error callbacks. makeCallback turns those names into a
 * NaiveCallback that reports the outcome to the activity. A request is valid with either a URL or
 * a body.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.android.network.NaiveCallback;
import com.lorrorio.code.android.web.JoulWebViewActivity;
import com.lorrorio.code.lib.io.ReadWriteStuff;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Make an XHR from javascript
 */
public class JsonXhr implements Jsonifiable, JsonSpawn {
    private static final long serialVersionUID = 8343032212328005852L;

    private final static Logger log = Logger.getLogger(JsonXhr.class.getName());

    public String success, error;
    public String data, url, method;
    public Boolean cache;
    public HashMap<String, String> headers;

    @Override
    public String getTemplateName() {
        return "Xhr";
    }

    @Override
    public boolean isValid() {
        // Either field is enough, so a request with a body but no URL still passes this check.
        return data != null || url != null;
    }

    public boolean hasContentType() {
        return headers != null && headers.containsKey("Content-Type");
    }

    public String getContentType() {
        // Needs non-null headers; callers check hasContentType() first, and a missing key gives
        // null.
        return headers.get("Content-Type");
    }

    public boolean shouldUseCache() {
        // An absent flag means true, so the cache is used unless the page sends false.
        return cache == null || cache;
    }

    public NaiveCallback makeCallback(final JoulWebViewActivity activity) {
        // The names are copied when the callback is made, so later changes to success or error do
        // not reach it.
        final String successCallback = success;
        final String errorCallback = error;
        return new NaiveCallback() {
            @Override
            public void onSuccess(Integer httpCode, InputStream s) {
                activity.callbackOnce(successCallback, ReadWriteStuff.allLines(s, ""));
            }

            @Override
            public boolean onFailure(final Integer httpCode, final Throwable e) {
                String msg = "[NETWORK] XHR failure";
                if (httpCode != null) msg += " - status code: " + httpCode;
                if (e != null) msg += " - " + e.getMessage();
                log.severe(msg);
                // The error callback always gets null data, whatever the status code or exception;
                // the return of false leaves further failure handling to the caller.
                activity.callbackOnce(errorCallback, null);
                return false;
            }
        };
    }

}
