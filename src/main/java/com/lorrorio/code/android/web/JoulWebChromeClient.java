package com.lorrorio.code.android.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.logging.Logger;

import net.gartevan.android.control.Broadcasts;

/**
 * ChromeClient forwarding progress, console messages and file chooser
 * requests to the hosting activity.
 */
public class JoulWebChromeClient extends WebChromeClient {

    /**
     * Notification action sent out whenever a JS error is detected.
     */
    public static final String WEBVIEW_JS_ERROR = "net.gartevan.android.WEBVIEW_JS_ERROR";
    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(JoulWebChromeClient.class.getName());
    /**
     * Activity that this client is linked to.
     */
    protected final JoulWebViewActivity joulWebViewActivity;
    /**
     * Counter of JS errors.
     */
    protected int nbErrors;

    /**
     * Constructor.
     *
     * @param uiControllerWrapper UI that wraps the browser (ActionBar, etc)
     */
    public JoulWebChromeClient(JoulWebViewActivity uiControllerWrapper) {
        super();
        joulWebViewActivity = uiControllerWrapper;
        nbErrors = 0;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        joulWebViewActivity.onProgressChanged(progress);
        super.onProgressChanged(view, progress);

    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        log.fine("[JAVASCRIPT] " + message);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size, e.g. a 5 MB estimate gets a 10 MB quota; current and
        // total usage are not taken into account.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage pCM) {
        ConsoleMessage.MessageLevel level = pCM.messageLevel();
        String msg = "[JAVASCRIPT]" + pCM.message();
        // DEBUG goes to fine, WARNING to warning, ERROR to severe plus a broadcast, and every
        // other level such as LOG or TIP to info.
        if (level.equals(ConsoleMessage.MessageLevel.DEBUG)) {
            log.fine(msg);
        } else if (level.equals(ConsoleMessage.MessageLevel.WARNING)) {
            log.warning(msg);
        } else

            if (level.equals(ConsoleMessage.MessageLevel.ERROR)) {
                onJsError(pCM);
                log.severe(msg);
            } else {
                log.info(msg);
            }
        // Always true, so every console message counts as handled.
        return true;
    }

    /**
     * Called whenever an error is detected while running JavaScript.
     *
     * @param pCM
     */
    protected void onJsError(ConsoleMessage pCM) {
        Intent i = new Intent(WEBVIEW_JS_ERROR);
        i.putExtra("line", pCM.lineNumber());
        i.putExtra("msg", pCM.message());
        i.putExtra("src", pCM.sourceId());
        // Post-increment: the first error is broadcast with nb=0, the next with 1; the count never
        // resets for this client.
        i.putExtra("nb", nbErrors++);
        Broadcasts.send(i);
    }

    /**
     * File chooser request accepting any type.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // No accept type is given here, so any file type is allowed.
        joulWebViewActivity.handleFileChooserRequest(uploadMsg, "*/*");
    }

    /**
     * File chooser request for the given MIME type.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String mimeType) {
        joulWebViewActivity.handleFileChooserRequest(uploadMsg, mimeType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
        // The capture hint is dropped; only the accept type is passed on.
        joulWebViewActivity.handleFileChooserRequest(uploadMsg, acceptType);
    }

    /**
     * File chooser request from Android 5 on: same chooser and result path, the Uri handed on as an array.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        final String acceptType = String.join(",", params.getAcceptTypes());
        joulWebViewActivity.handleFileChooserRequest(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        }, acceptType.isEmpty() ? "*/*" : acceptType);
        return true;
    }

}
