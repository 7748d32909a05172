/*
 * Exposes tracking calls to JavaScript running in a JoulWebView. A guesstimate call only queues
 * GUESSTIMATE_MSG on the activity's handler and replaces any pending one. A track call decodes its
 * JSON argument into Tracking.GeolocServiceParams and hands it, with the activity, to
 * Tracking.get().lazy.
 */
package com.lorrorio.code.android.location.bridge;

import android.webkit.JavascriptInterface;

import com.lorrorio.code.android.location.JoulTrackActivity;
import com.lorrorio.code.android.web.JoulWebView;
import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.util.logging.Logger;

import net.gartevan.android.control.Tracking;

public class JoulnativeTrackBridge
extends
    JoulnativeBridgeWeb {

    private static final Logger log = Logger.getLogger(JoulnativeTrackBridge.class.getName());

    public JoulnativeTrackBridge(final JoulWebView webView, final JoulTrackActivity main) {

        super(webView, main);
    }

    /**
     * The constructor passes a JoulTrackActivity as main, and this cast relies on that.
     */
    protected JoulTrackActivity getMain() {

        return (JoulTrackActivity)main;
    }

    @JavascriptInterface
    public void guesstimate() {

        guesstimate(null);
    }

    @JavascriptInterface
    public void guesstimate(final String courrierJson) {

        getMain().messageUnique(JoulTrackActivity.GUESSTIMATE_MSG);
        if (courrierJson != null && courrierJson.length() > 0) {
            log.warning("[BRIDGE][TRACKING] ignoring " + courrierJson);
        }
    }

    @JavascriptInterface
    public void track() {

        log.severe("[BRIDGE][TRACKING] track needs parameters!");
    }

    @JavascriptInterface
    public void track(final String params) {

        log.info("[BRIDGE][TRACKING] track(" + params + ")");
        // A null argument does nothing, and malformed JSON is logged before the call returns
        // without tracking.
        if (params != null) {
            try {
                Tracking.get().lazy(
                    GsonWrapper.get().fromJson(params, Tracking.GeolocServiceParams.class),
                    main);
            } catch (InvalidJsonException e) {
                log.severe("[BRIDGE][TRACKING] bad params: track(" + params + "): " + e.getMessage());
            }
        }
    }
}
