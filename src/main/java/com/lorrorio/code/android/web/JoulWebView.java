package com.lorrorio.code.android.web;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;

import java.io.File;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;

public class JoulWebView extends PatchedWebView {

    /**
     * Evaluate message code
     */
    public static final int RUN_JS_MSG = 1;
    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(JoulWebView.class.getName());
    /**
     * Default size for new dataBase.
     */
    public static final long APPCACHE_MAX_SIZE = 1024 * 1024 * 10;
    /**
     * Lazily created reader of the application cache database.
     */
    protected AppCacheReader appCacheReader;

    protected File cacheFile;

    protected int currentExecutionMode = 0;
    /**
     * Flag for JS bridge ready or not.
     */
    protected boolean jsReady = false;

    /**
     * Areas where touch events are handled but still passed on.
     */
    protected Rect[] propagationAreas = null;
    protected Boolean lockWebPropagationArea = false;

    /**
     * Constructor.
     *
     * @param context
     */
    public JoulWebView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     */
    public JoulWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public JoulWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Configuration.
     */
    @Override
    public void config() {
        // Configure as usual
        super.config();

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setBackgroundColor(Color.TRANSPARENT);
        final WebSettings settings = getSettings();

        // Cap the text zoom
        if (settings.getTextZoom() > 130) {
            // Text zoom above 130 percent is lowered to 130; smaller values, including those under
            // 100, are kept.
            log.info("Maxing TextZoom to " + 130 + " (from " + settings.getTextZoom() + ")");
            settings.setTextZoom(130);
        }

        // The WebView's own user agent is recorded before being replaced by the configured one.
        ApplicationConfig.get().setUserAgentWebView(settings.getUserAgentString());
        settings.setUserAgentString(ApplicationConfig.get().getUserAgent());

        // Use a wide viewport
        settings.setUseWideViewPort(true);
        final File externalDirBackupToCacheDir = ApplicationConfig.get().getExternalDirBackupToCacheDir();
        // Without an external cache directory the database path keeps its default.
        if (externalDirBackupToCacheDir != null)
            settings.setDatabasePath(externalDirBackupToCacheDir.getAbsolutePath());

    }

    @Override
    public void loadUrl(String url) {
        // Always set the jsReady flag to FALSE after having loaded an URL
        jsReady = false;
        // Reset before loading so calls made during the new page load are buffered until
        // setBridgeReady.
        super.loadUrl(url);
    }

    @Override
    public void callJs(String javaScript) {
        // Until the bridge is ready, calls queue in the shared JSCallBuffer and run on the next
        // flush.
        if (jsReady)
            super.callJs(javaScript);
        else // Store it
            JSCallBuffer.get().addCall(javaScript);
    }

    public void uniqueJsCall(JSCallBuffer.KEY key, String javaScript) {
        JSCallBuffer callBuffer = JSCallBuffer.get();
        // Runs at once only when the buffered call changed and the bridge is ready; otherwise it
        // waits in the buffer.
        if (callBuffer.setCall(key, javaScript) && jsReady)
            super.callJs(javaScript);

    }

    public void executionModeDidChange(int mode) {
        currentExecutionMode = mode;

        // When not ready only the mode is stored; setBridgeReady sends it once the bridge is up.
        if (jsReady)
            uniqueJsCall(JSCallBuffer.KEY.EXECUTION_MODE, "bridge.executionModeDidChange(" + currentExecutionMode + ")");
    }

    /**
     * Signal that the JS bridge is now ready.
     */
    public void setBridgeReady() {
        if (jsReady)
            return;

        jsReady = true;
        // The window['bridge'] check turns the call into a no-op when the page defines no bridge
        // object.
        uniqueJsCall(JSCallBuffer.KEY.EXECUTION_MODE, "window['bridge'] && bridge.executionModeDidChange(" + currentExecutionMode + ")");
        JSCallBuffer buffer = JSCallBuffer.get();

        // All pending calls, including the execution mode just set, go out as one joined script.
        if (buffer.notEmpty())
            // Run buffered commands on the move
            super.callJs(buffer.flush());

    }

    public void setJsNotReady() {
        jsReady = false;
    }

    public boolean isJsReady() {
        return jsReady;
    }

    /**
     * Lazy load AppcacheReader.
     *
     * @return the reader, or null if no cache directory is available
     */
    public AppCacheReader getAppcacheReader() {
        // Created only once a cache directory exists; until then null is returned and creation is
        // tried again on the next call.
        if (appCacheReader == null) {
            final File externalDirBackupToCacheDir = ApplicationConfig.get().getExternalDirBackupToCacheDir();
            if (externalDirBackupToCacheDir != null)
                appCacheReader = new AppCacheReader(this, externalDirBackupToCacheDir.getPath() + "/"
                        + "ApplicationCache.db");

        }
        return appCacheReader;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        boolean res = false;
        // lockWebPropagationArea is unboxed here, so it must never be set to null.
        if (!lockWebPropagationArea && propagationAreas != null && propagationAreas.length != 0) {

            for (Rect rect : propagationAreas)
                if (rect.contains((int) evt.getX(), (int) evt.getY())) {
                    // Touches inside an area are still handled by the WebView but reported as not
                    // consumed, so parent views can act on them as well.
                    super.onTouchEvent(evt);
                    return false;
                }
            res = super.onTouchEvent(evt);
        } else
            res = super.onTouchEvent(evt);

        return res;
    }

    /**
     * Force scroll event. Allows to force repaint.
     */
    public void forceVisibleAreaUpdate() {
        // Passes the current position as both old and new, so nothing moves but scroll-change
        // handling runs again.
        this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
    }

    /**
     * Set the propagation areas.
     */
    public void setPropagationAreas(Rect[] propagationAreas) {
        this.propagationAreas = propagationAreas;
    }

    /**
     * Set single area
     */
    public void setPropagationArea(Rect propagationArea) {
        // Replaces any existing areas with this single one.
        setPropagationAreas(new Rect[]{propagationArea});
    }
}
