/*
 * Exposes native actions to page JavaScript under the name "joulnative", once register() has been
 * called. Each action takes a JSON string, parses it into one of this package's request types and
 * then does one of three things: starts an Android activity, posts a message to the activity for
 * it to handle, or runs a network request on a new thread. Results go back to the page by named
 * JavaScript callbacks, through the activity's callbackOnce or a delayed CALL_JS message. Parse
 * failures are logged and the call is dropped. The no-argument overloads catch calls made without
 * arguments and only log.
 */
package com.lorrorio.code.android.web.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.lorrorio.code.android.R;
import com.lorrorio.code.android.network.NaiveCallback;
import com.lorrorio.code.android.utils.MailIntent;
import com.lorrorio.code.android.utils.SMSIntent;
import com.lorrorio.code.android.web.JoulWebView;
import com.lorrorio.code.android.web.JoulWebViewActivity;
import com.lorrorio.code.lib.io.ReadWriteStuff;
import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.lorrorio.code.lib.security.MuySeguroKeyPair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Ctx;
import net.gartevan.android.network.NetworkAPI;

public class JoulnativeBridgeWeb {

    private static final Logger log = Logger.getLogger(JoulnativeBridgeWeb.class.getName());

    public static final String ASSETS_PATH = "file:///android_asset/";
    public static final int ASSETS_PATH_STRING_LENGTH = ASSETS_PATH.length();
    public static final String INTERFACE_NAME = "joulnative";
    public static final int MAX_ERROR_COUNT = 5;

    /**
     * Receives every forwarded message, started intent and callback; the bridge keeps no page
     * state of its own.
     */
    protected final JoulWebViewActivity main;
    /**
     * The WebView this bridge attaches itself to in register().
     */
    protected final JoulWebView js;
    protected int errorCount;

    public JoulnativeBridgeWeb(final JoulWebView js, final JoulWebViewActivity main) {
        this.main = main;
        this.js = js;
    }

    /**
     * The page sees none of the methods until this runs; it returns this so it can be chained
     * after the constructor.
     */
    public JoulnativeBridgeWeb register() {
        js.addJavascriptInterface(this, INTERFACE_NAME);
        return this;
    }

    @android.webkit.JavascriptInterface
    public void sendSms(final String body) {
        log.fine("Send SMS : " + body);
        main.startActivity(new SMSIntent().body(body));
    }

    @android.webkit.JavascriptInterface
    public void sendSms() {
        log.severe("Empty SMS");
    }

    @android.webkit.JavascriptInterface
    public void sendEmail(final String json) {
        log.fine("[BRIDGE] mail: " + json);
        try {
            final JsonEmail e = GsonWrapper.get().fromJson(json, JsonEmail.class);
            // sendNow() is true only for an explicit true flag on a valid email, and then a
            // chooser is shown over a plain SEND intent; otherwise the fields go to MailIntent,
            // including null ones.
            if (e.sendNow()) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{e.to});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, e.subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, e.body);
                main.startActivity(Intent.createChooser(emailIntent, "Mail..."));
            } else {
                main.startActivity(new MailIntent().subject(e.subject).body(e.body).to(e.to));
            }
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void sendEmail() {
        log.severe("Empty mail");
    }

    @android.webkit.JavascriptInterface
    public void share(final String json) {
        try {
            // Reuses JsonEmail for its subject and body only; the to field is never read here.
            final JsonEmail e = GsonWrapper.get().fromJson(json, JsonEmail.class);
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, e.subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, e.body);
            sendIntent.setType("text/plain");
            main.startActivity(Intent.createChooser(sendIntent, main.getResources().getString(R.string.share_via)));
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void share() {
        log.severe("Empty share");
    }

    @android.webkit.JavascriptInterface
    public void ready() {
        log.info("[BRIDGE][WEB] js parsed and ready");
        // The page calls this once its script has run, so the activity learns it can start talking
        // to the page.
        main.message(JoulWebViewActivity.READY);
    }

    @android.webkit.JavascriptInterface
    public void openWebUrl(final String url) {
        // With a null url the call is dropped and only logged; any other string is parsed and
        // handed to whichever app accepts a browsable VIEW intent.
        if (url == null) {
            log.severe("null url given");
            return;
        }

        // intent [no filtering]
        final Intent webIntent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addCategory(Intent.CATEGORY_DEFAULT);
        main.startActivity(webIntent);
    }

    @android.webkit.JavascriptInterface
    public void openWebUrl() {
        log.severe("No web url to open");
    }

    @android.webkit.JavascriptInterface
    public void callPhoneNumber(final String number) {
        // Builds a tel: URI from the raw argument, so "0612" becomes "tel:0612", and opens it with
        // a VIEW intent.
        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)));
    }

    @android.webkit.JavascriptInterface
    public void callPhoneNumber() {
        log.severe("No phone number to call");
    }

    @android.webkit.JavascriptInterface
    public void webView(final String json) {
        log.fine("[BRIDGE][WEB] webView(" + json + ")");
        try {
            final WebViewControls controls = GsonWrapper.get().fromJson(json, WebViewControls.class);

            // One controls object can raise several messages: layout first, then navigation, then
            // the callback step, each checked on its own.
            if (controls.hasLayout() || controls.hasTranslation() || controls.hasPropagationArea()) {
                main.messageUnique(JoulWebViewActivity.WEBVIEW_LAYOUT_MSG, controls);
            }
            if (controls.hasNavigation()) {
                main.messageUnique(JoulWebViewActivity.LOAD_URL_MESSAGE, controls);
            }
            if (controls.callback != null) {
                // A snapshot request goes to the activity together with the callback; without one,
                // the callback is only invoked after the delay.
                if (controls.askSnapshot()) {
                    main.messageUnique(JoulWebViewActivity.WEBVIEW_SNAPSHOT_MSG, controls);
                } else {
                    // With a callback of "cb1", the page later receives the script
                    // bridge.callbackOnce("cb1"), delayed by 500.
                    main.messageDelayedUniqueWhat(JoulWebViewActivity.CALL_JS, "bridge.callbackOnce(\"" + controls.callback + "\")", 500L);
                }
            }
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void webView() {
        log.severe("[BRIDGE] No webView controls");
    }

    @android.webkit.JavascriptInterface
    public void lockWebViewPropagation() {
        log.warning("[BRIDGE] lockWebViewPropagation needs a boolean argument");
    }

    @JavascriptInterface
    public void lockWebViewPropagation(boolean value) {
        log.fine("[BRIDGE] lockWebViewPropagation(" + value + ")");
        // The flag is boxed so it can travel as the message object.
        main.messageUnique(JoulWebViewActivity.WEBVIEW_LOCK_PROP_AREA_MSG, Boolean.valueOf(value));
    }

    @android.webkit.JavascriptInterface
    public void splashScreen() {
        log.severe("[BRIDGE] No splash screen options");
    }

    @android.webkit.JavascriptInterface
    public void splashScreen(final String json) {
        // Uses GsonWrapper.gson() directly and catches nothing, so the parsed options go to the
        // activity as they are, without the InvalidJsonException handling the other actions have.
        final JsonSplashScreenOptions options = GsonWrapper.gson().fromJson(json, JsonSplashScreenOptions.class);
        main.message(JoulWebViewActivity.SPLASHSCREEN_MESSAGE, options);
    }

    @android.webkit.JavascriptInterface
    public void containerView(final String json) {
        log.fine("[BRIDGE][WEB] containerView(" + json + ")");
        try {
            final ViewControls controls = GsonWrapper.get().fromJson(json, ViewControls.class);
            // Unlike webView, layout messages here use message rather than messageUnique, and
            // there is no propagation area or navigation step.
            if (controls.hasLayout() || controls.hasTranslation()) {
                main.message(JoulWebViewActivity.CONTAINER_LAYOUT_MSG, controls);
            }
            if (controls.callback != null) {
                main.messageDelayedUniqueWhat(JoulWebViewActivity.CALL_JS, "bridge.callbackOnce(\"" + controls.callback + "\")", 500L);
            }
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void containerView() {
        log.severe("No web url to open");
    }

    /**
     * Turns a response body into a JavaScript string literal when it looks like HTML, so it can be
     * embedded in a script; any other body is returned untouched. A declared Content-Type decides
     * first: a non-HTML type skips escaping even when the URL ends in .html. Without that header,
     * the URL is checked for .html, .php or .jsp.
     */
    @android.webkit.JavascriptInterface
    public static String escapeData(String data, JsonXhr xhr) {
        if (xhr.headers != null && xhr.hasContentType()) {
            if (xhr.getContentType().contains("html")) {
                log.fine("ESCAPING " + xhr.url);
                // Backslashes are doubled first so the backslashes added for quotes and line
                // breaks are not doubled again. For example, a"b, a newline, then c becomes
                // "a\"b\nc", with a literal backslash-n and surrounding quotes.
                data = data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
                data = "\"" + data + "\"";
            }
        } else if (xhr.url != null && (xhr.url.contains(".html") || xhr.url.contains(".php") || xhr.url.contains(".jsp"))) {
            log.fine("ESCAPING " + xhr.url);
            data = data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
            data = "\"" + data + "\"";
        }

        return data;
    }

    @android.webkit.JavascriptInterface
    public void xhr() {
        log.severe("Empty xhr");
    }

    @android.webkit.JavascriptInterface
    public void xhr(final String json) {
        log.fine("[BRIDGE][WEB] xhr(" + json + ")");
        try {
            final JsonXhr xhr = GsonWrapper.get().fromJson(json, JsonXhr.class);
            // The callback captures the request's success and error names now, before the request
            // runs on its own thread.
            final NaiveCallback callback = xhr.makeCallback(main);
            final NetworkAPI request = new NetworkAPI() {
                @Override
                protected void onResponse(Integer httpCode, InputStream body, boolean faked) {
                    // Only 200, 204 and 304 are successes; the body reaches the page as JS, escaped by escapeData's rules.
                    if (faked) {
                        // When faked is true, the body is read line by line, joined with newlines,
                        // escaped, then re-encoded as UTF-8 for the success callback; any other
                        // response goes to the failure callback with its code and no throwable.
                        final String data = escapeData(ReadWriteStuff.allLines(body, "\n"), xhr);
                        callback.onSuccess(httpCode, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        callback.onFailure(httpCode, null);
                    }
                }

                @Override
                protected void onFailure(Integer httpCode, Throwable e) {
                    // The callback from makeCallback always returns false, so NetworkAPI's own
                    // failure handling always runs after the page's error callback.
                    if (!callback.onFailure(httpCode, e)) {
                        super.onFailure(httpCode, e);
                    }
                }
            };
            // Method defaults to GET, and cache use defaults to true unless the page sends
            // cache:false.
            request.method(xhr.method == null ? "GET" : xhr.method).url(xhr.url).fromCache(xhr.shouldUseCache());
            if (xhr.data != null) {
                request.payload(xhr.data);
            }
            // Each call gets its own unpooled thread, so the network work never runs on the thread
            // that called the bridge.
            new Thread(request).start();
        } catch (InvalidJsonException e) {
            log.severe("[BRIDGE][WEB] xhr(" + json + "): " + e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void toast(final String json) {
        log.fine("[BRIDGE][WEB] toast(" + json + ")");
        try {
            // The parsed notification goes to the activity as the message object; this method
            // shows nothing itself.
            main.message(JoulWebViewActivity.TOAST_MESSAGE, GsonWrapper.get().fromJson(json, JsonNotif.class));
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void toast() {
        log.severe("Empty toast");
    }

    @android.webkit.JavascriptInterface
    public void generateIdKeyPair(final String callback) {
        log.fine("[BRIDGE][WEB] generateIdKeyPair(" + callback + ")");
        // A new key pair is created on every call and its JSON form goes straight to the named
        // callback.
        main.callbackOnce(callback, GsonWrapper.gson().toJson(new MuySeguroKeyPair()));
    }

    @android.webkit.JavascriptInterface
    public void generateIdKeyPair() {
        log.severe("No callback for generateIdKeyPair");
    }

    @android.webkit.JavascriptInterface
    public void addToCalendar(final String json) {
        try {
            final JsonCalendarRequest calReq = GsonWrapper.get().fromJson(json, JsonCalendarRequest.class);
            // The event intent is started exactly as getIntent() builds it, with no checks added
            // here.
            main.startActivity(calReq.getIntent());
        } catch (InvalidJsonException e) {
            log.severe(e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void addToCalendar() {
        log.severe("No iCal data");
    }

    @android.webkit.JavascriptInterface
    public void configNetwork() {
        log.severe("[BRIDGE][WEB] configNetwork needs params!");
    }

    @android.webkit.JavascriptInterface
    public void camera() {
        log.severe("[BRIDGE][WEB] camera needs params!");
    }

    @android.webkit.JavascriptInterface
    public void camera(String json) {
        try {
            CameraParams cp = GsonWrapper.get().fromJson(json, CameraParams.class);
            // The parsed request is posted to the activity before the call is logged.
            main.message(JoulWebViewActivity.CAMERA_MESSAGE, cp);
            log.fine("[BRIDGE][WEB] camera(" + json + ")");
        } catch (InvalidJsonException e) {
            log.severe("[BRIDGE][WEB] camera(" + json + "): " + e.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void getInfos(String callback) {
        // Sends the application config as JSON to the named callback; there is no no-argument
        // overload for this action.
        main.callbackOnce(callback, ApplicationConfig.get().toJson());
    }

    @android.webkit.JavascriptInterface
    public void contact() {
        log.severe("[BRIDGE] contact needs params!");
    }

    @android.webkit.JavascriptInterface
    public void contact(final String json) {
        try {
            log.fine("[BRIDGE][WEB] contact(" + json + ")");
            final JsonContactRequest contactUris = GsonWrapper.get().fromJson(json, JsonContactRequest.class);
            // The parsed URIs and callback names are handed to the activity, which does the
            // contact lookup.
            main.message(JoulWebViewActivity.CONTACT_MESSAGE, contactUris);
        } catch (InvalidJsonException e) {
            log.severe("[BRIDGE][WEB] contact(" + json + "): " + e.getMessage());
        }
    }

}
