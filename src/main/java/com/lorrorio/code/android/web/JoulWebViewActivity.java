/*
 * Hosts a web page inside an Android activity and serves that page's requests for native features
 * such as layout, splash screen, snapshots, contacts, the camera and file picking. createViews
 * builds the view tree, creates a fresh web view, attaches its clients and the JavaScript bridge
 * object, and shows the splash. onAfterSetup and afterNewIntent then load a URL resolved from the
 * intent. Bridge requests arrive as Handler messages in handleMessage, and activity results return
 * through handleActivityResult. Answers go back to the page as JavaScript built by callbackOnce or
 * callbackKeep and run on a later CALL_JS message. Display metrics are cached in fields that the
 * layout methods and getters fill lazily and share.
 */
package com.lorrorio.code.android.web;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.lorrorio.code.android.R;
import com.lorrorio.code.android.SupportMethods;
import com.lorrorio.code.android.main.JoulActivity;
import com.lorrorio.code.android.main.JoulWindowInsetManager;
import com.lorrorio.code.android.utils.JoulLogManager;
import com.lorrorio.code.android.utils.ToastHelper;
import com.lorrorio.code.android.web.bridge.CameraParams;
import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.android.web.bridge.JsonContact;
import com.lorrorio.code.android.web.bridge.JsonContactRequest;
import com.lorrorio.code.android.web.bridge.JsonNotif;
import com.lorrorio.code.android.web.bridge.JsonSnapshot;
import com.lorrorio.code.android.web.bridge.JsonSplashScreenOptions;
import com.lorrorio.code.android.web.bridge.ViewControls;
import com.lorrorio.code.android.web.bridge.WebViewControls;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.io.Base64;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Tracking;
import net.gartevan.android.network.ClockAdjuster;

/**
 * The type abstract activity.
 * Note : this class is meant to be extended
 */
public abstract class JoulWebViewActivity extends JoulActivity implements JoulWindowInsetManager {

    /**
     * The Constant RESUMING_FROM_NOTIF_EXTRA.
     */
    public static final String
        RESUMING_FROM_NOTIF_EXTRA = "ResumingFromNotif";


    /**
     * Handler message codes.
     */
    public static final int
        LOAD_URL_MESSAGE        = 100,
        SPLASHSCREEN_MESSAGE    = 102,
        AUTO_SPLASHSCREEN_MESSAGE = 103,
        WEBVIEW_LAYOUT_MSG      = 105,
        READY                   = 106,
        TOAST_MESSAGE           = 107,
        CAMERA_MESSAGE          = 108,
        WEBVIEW_SNAPSHOT_MSG    = 109,
        CONTAINER_LAYOUT_MSG    = 110,
        CONTACT_MESSAGE         = 111,
        WEBVIEW_LOCK_PROP_AREA_MSG = 112,
        CALL_JS                 = 113;

    /**
     * Delay in milliseconds before the splash screen is automatically hidden.
     */
    public static final int AUTO_HIDE_SPLASHSCREEN_DELAY = 30000;

    /**
     * The Constant MAX_WEBVIEW_ERR.
     */
    public static final int MAX_WEBVIEW_ERR = 5;

    
    /**
     * The height.
     */
    protected Integer height,
        heightAvailable, width, densityDpi;

    /**
     * The density.
     */
    protected Float density;

    /**
     * The Web view.
     */
    protected JoulWebView mWeb;

    /**
     * The dummy container.
     */
    protected FrameLayout mWebContainer;


    /**
     * The Constant CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public static final int
        CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100,
        CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200,
        FILE_CHOOSER_RESULT_CODE = 500;


    /**
     * The logger.
     */
    private static final Logger log =
        Logger.getLogger(JoulWebViewActivity.class.getName());


    /**
     * Callback from the pending file-chooser request: it is set by handleFileChooserRequest, given
     * one value in handleActivityResult and then cleared, so null means no chooser result is
     * expected.
     */
    ValueCallback<Uri> uploadMessage;

    /**
     * Pending camera request, answered by the capture's result.
     */
    CameraParams cameraParams;

    /**
     * The splash screen.
     */
    protected SplashScreenFragment splashScreen;


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        // The auto-hide is scheduled on every resume, not only on first creation, so a splash left
        // visible while the activity was in the background still gets its timed hide.
        super.onResume();
        hideSplashscreenAfterDelay();

        // mWeb is null until createViews has built it, and stays null if inflation failed, so
        // every lifecycle hook checks before using it.
        if (mWeb != null) {

            mWeb.onResume();
            // 1 : resumed
            mWeb.executionModeDidChange(1);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (mWeb != null) {

            /* WebView.onPause() may throw
             */
            try {
                // The exception is swallowed so that the paused mode change below is still
                // reported even when the platform call fails.
                mWeb.onPause();
            } catch (Throwable t) {
                // ignored
            }

            // 2 : paused
            mWeb.executionModeDidChange(2);
        }
    }

    /* (non-Javadoc)
     * @see com.lorrorio.code.android.main.JoulActivity#registerActions()
     */
    @Override
    protected void registerActions() {
        
        // The parent's actions are registered first, then the six web-view and clock actions that
        // onReceive below is meant to see.
        super.registerActions();

        registerAction("net.gartevan.android.SERVER_DELTA_CHANGED");
        registerAction("net.gartevan.android.WEBVIEW_HTTP_ERROR");
        registerAction("net.gartevan.android.WEBVIEW_JS_ERROR_ONLOAD");
        registerAction("net.gartevan.android.WEBVIEW_START_LOADING");
        registerAction("net.gartevan.android.WEBVIEW_LOADED");
        registerAction("net.gartevan.android.WEBVIEW_JS_ERROR");
    }


    /* (non-Javadoc)
     * @see com.lorrorio.code.android.main.JoulActivity#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    protected boolean onReceive(Context context, Intent intent) {

        // The parent's return value is ignored. This method returns true only for the server-delta
        // and start-loading actions and false for every other action, including those it acts on.
        super.onReceive(context, intent);

        if ( mWeb != null ) {

            final String action = intent.getAction();

            // With a server delta of 1500 the page receives bridge && bridge.setServerDelta &&
            // bridge.setServerDelta(1500). Each && short-circuits, so nothing runs and no script
            // error is raised while the bridge or the setter is not yet defined.
            if ( "net.gartevan.android.SERVER_DELTA_CHANGED"
                .equals(action) ) {

                mWeb
                    .uniqueJsCall(
                        JSCallBuffer.KEY.SERVER_DELTA,
                        "bridge && bridge.setServerDelta && bridge.setServerDelta("
                        + ClockAdjuster.get().getServerDelta()
                        + ")"
                    );
                return true ;
            }

            // A page starting to load brings the splash back (vis 1 means shown), and the delayed
            // auto-hide is what later removes it.
            if ("net.gartevan.android.WEBVIEW_START_LOADING"
                .equals(action)) {

                // 1 : visible
                updateSplashScreen(
                    new JsonSplashScreenOptions()
                        .setVis(1)
                );
                return true;
            }

            // The loaded and HTTP-error actions are recognised but not handled here; false leaves
            // them unhandled, for instance for a subclass.
            if ( "net.gartevan.android.WEBVIEW_LOADED"
                .equals(action)) {

                return false ;
            }

            if ( "net.gartevan.android.STOP_TRACKING_ON_LOWBATT"
                .equals(action)) {
                // place holder
                return false ;
            }

            if ( "net.gartevan.android.WEBVIEW_HTTP_ERROR"
                .equals(action)) {
                return false ;
            }

            // A trace update has three outcomes: a missing tracking service is logged, lazy mode
            // pushes the newest estimate to the page, and non-lazy mode does nothing.
            if ( "net.gartevan.android.TRACE_UPDATED"
                .equals(action) ) {

                /* webapp does not have the lazy logic
                but is there the bridge
                so we call traces manually here */

                if ( Tracking.get().service() == null ) {

                    log.severe("Geoloc service *DIED* for geotrack trace updated");

                } else if (Tracking.get().lazy()) {

                    // "t" is the start time of the wanted sub-trace; when the extra is missing, 0
                    // asks for the trace from the beginning.
                    long since = intent.getLongExtra("t", 0);

                    ArrayDeque subtrace = Tracking.get().service().trace(
                        since
                    ) ;

                    if ( ! subtrace
                        .isEmpty() ) {

                        // Only the last element of the sub-trace is sent, as JSON, and the guarded
                        // chain makes the call a no-op on pages without
                        // window.geotrack.setBestEstimate.
                        mWeb
                            .callJs(
                                "window.geotrack && " +
                                    "window.geotrack.setBestEstimate && " +
                                    "window.geotrack.setBestEstimate("
                                    + GsonWrapper
                                    .get()
                                    .toJson(
                                        subtrace.getLast()
                                    ) + ");"
                            );

                    } else {
                        log.warning("Empty trace for geotrack trace updated");
                    }
                }
            }
        }

        return false ;
    }

    /* (non-Javadoc)
     * @see com.lorrorio.code.android.main.JoulActivity#onAfterSetup(android.os.Bundle)
     */
    @Override protected void onAfterSetup(Bundle savedInstanceState) {

        // The first URL load is deferred until after setup so that createViews has already created
        // mWeb.
        lazyInitWebView();
    }

    public void lazyInitWebView() {

        // Subclasses can override lazyInitWebView to do more before or instead of the
        // intent-driven load.
        setUrlFromIntent() ;
    }

    /**
     * Sets the url from intent.
     */
    @SuppressWarnings("CheckResult")
    protected void setUrlFromIntent() {

        if (mWeb != null) {

            // set web view
            final Intent intent = getIntent();

            // in particular from notif service
            final String intentUrl =
                intent.getDataString();

            // The data string is null for a plain launch; resolveIntentUrl then keeps the current
            // page or falls back to the host URL.
            mWeb.loadWebUrl(resolveIntentUrl(
                intentUrl
            ), false, true);
        }
    }


    /**
     * This base URL is both the default page and the bound that resolveIntentUrl enforces on
     * incoming URLs.
     */
    protected String getDefaultWebViewUrl() {

        return ApplicationConfig.get().getHostUrl() ;
    }


    /**
     * Resolve intent url.
     *
     * @param intentDataStr the intent data str
     * @return the string
     */
    public String resolveIntentUrl(String intentDataStr) {

        log.fine("[WEB][URL] from intent " + intentDataStr);

        String baseAppUrl = getDefaultWebViewUrl();

        if (intentDataStr == null) {

            intentDataStr = mWeb.getUrl() != null
                ? mWeb.getUrl()
                : baseAppUrl;

        }

        // A URL outside the base is never loaded from an intent; the base URL is loaded instead.
        if (! isWithinBaseUrl(intentDataStr, baseAppUrl)) {

            intentDataStr = baseAppUrl;
        }

        return intentDataStr ;
    }

    /**
     * Tells whether the url starts with the base url and continues it
     * at a path, query or fragment boundary.
     */
    private static boolean isWithinBaseUrl(String url, String baseUrl) {

        if (! url.startsWith(baseUrl)) {
            return false;
        }

        // An exact match needs no boundary check, and when the base already ends with a slash the
        // boundary is part of the base, so any continuation is accepted.
        if (url.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }

        // The index is safe here, because url starts with baseUrl and is strictly longer than it.
        char next = url.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }

    /* (non-Javadoc)
     * @see com.lorrorio.code.android.main.JoulActivity#afterNewIntent(android.content.Intent)
     */
    @SuppressWarnings("CheckResult")
    @Override
    protected void afterNewIntent(Intent intent) {

        // The URL is taken again through setUrlFromIntent, which reads the activity's intent with
        // getIntent() and runs the same bounds check as the first load.
        setUrlFromIntent();
    }

    @SuppressWarnings("NewApi")
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

        // Only the root container applies system-bar insets. The web container, also hooked below,
        // falls back to the view's own default handling.
        if (v == container) {
            return onApplyWindowInsetsSystemBars(v, insets);
        }

        return v.onApplyWindowInsets(insets);
    }

    /**
     * Inflates the container once.
     */
    protected void lazyInflateContainer() {

        // The container is inflated once per activity instance with no parent, so recreating the
        // views reuses it instead of building a second tree.
        if (container == null) {

            container = (ViewGroup)
                getLayoutInflater()
                    .inflate(
                        R.layout.main,
                        null
                    );

            hookWindowInsets(container) ;
        }
    }


    /**
     * Clear web view.
     *
     * @return true if a web view was destroyed
     */
    protected boolean clearWebView() {

        // Views are detached from the web container before the web view is destroyed. The result
        // is true whenever a web view existed, which createViews treats as a leftover from an
        // earlier view build.
        boolean destroyed = false;

        if (mWebContainer != null) {

            mWebContainer.removeAllViews();
        }

        if (mWeb != null) {

            mWeb.destroy();
            destroyed = true;
        }

        return destroyed;
    }


    /**
     * Steps run in a fixed order: container, disposal of any old web view, web container, splash,
     * a new web view, its clients and bridge, then attachment and the splash display.
     */
    @Override
    protected ViewGroup createViews(Bundle savedInstanceState) {

        lazyInflateContainer() ;

        if (clearWebView()) {

            log.severe("Destroying suspect JoulWebView");
        }

        try {

            // The container is passed as parent only to obtain suitable layout params; false keeps
            // the web container detached until the explicit addView below.
            if (mWebContainer == null) {

                mWebContainer = (FrameLayout)
                    getLayoutInflater().inflate(
                        R.layout.web,
                        container,
                        false
                    );

                hookWindowInsets(mWebContainer);
            }

            // The splash fragment is created at most once; the default createSplashScreenView
            // returns null, so there is no splash unless a subclass supplies one.
            if (splashScreen == null) {
                splashScreen = createSplashScreenView();
            }

            if (mWebContainer != null) {

                // A new web view is created on every call; any earlier one was destroyed by
                // clearWebView above.
                mWeb = createWebView();
                mWebContainer.addView(mWeb);
                
                // Clients are set before the JavaScript interface, the order configureWebClients
                // requires.
                configureWebClients();
                configureJs();
                log.info("Adding WebView");

                // Removing first lets a second createViews call re-add the same web container
                // without the "child already has a parent" error, and leaves it as the container's
                // last child.
                container.removeView(mWebContainer);
                container.addView(mWebContainer);

                if (splashScreen != null) {

                    // dialog shows relative to container
                    splashScreen.show(getFragmentManager(), container);
                    // hidden after a delay
                    hideSplashscreenAfterDelay();
                }

                // The container is returned whether or not the web view was built; the log line
                // below marks the inflation-failure path.
                return container;
            }

        } catch (InflateException e) {

            log.severe(e.getMessage());
            e.printStackTrace();
        }

        log.severe("Cannot create JoulWebView");
        return container;
    }

    /**
     * Creates the web view.
     *
     * @return the web view
     */
    protected JoulWebView createWebView() {

        // Override point for subclasses that need a specialised web view; it is called once per
        // createViews.
        return new JoulWebView(this);
    }


    /**
     * Hide splashscreen after delay.
     */
    protected void hideSplashscreenAfterDelay() {

        // The hide is sent as an AUTO_SPLASHSCREEN_MESSAGE after 30000 ms, and handleMessage
        // passes it to updateSplashScreen with vis 0, which hides the fragment.
        if ( shouldAutoHideSplashscreen() ) {

            JsonSplashScreenOptions jss = new JsonSplashScreenOptions() ;
            // 0 : hidden
            jss.vis = 0;

            messageDelayedUniqueWhatAndObj(
                AUTO_SPLASHSCREEN_MESSAGE,
                jss,
                AUTO_HIDE_SPLASHSCREEN_DELAY
            );
        }
    }


    @Override
    public boolean handleMessage(Message msg) {

        // Every case below returns true, and any unknown code returns false so the caller can
        // treat it as unhandled.
        switch ( msg.what ) {

            case CALL_JS:

                // The object is a complete JavaScript string, usually built by callbackOnce or
                // callbackKeep; it is dropped when there is no web view.
                if ( mWeb != null && msg.obj != null ) {

                    mWeb.callJs( (String) msg.obj );
                }

                return true ;


            // Timed and bridge-requested splash updates go through the same path, so a page can
            // also re-show or hide the splash itself.
            case AUTO_SPLASHSCREEN_MESSAGE:
            case SPLASHSCREEN_MESSAGE:

                if (msg.obj != null) {

                    updateSplashScreen(
                        (JsonSplashScreenOptions) msg.obj
                    );
                }

                return true;


                /*
                 * BROWSER MESSaGE
                 */
            case WEBVIEW_LAYOUT_MSG:

                if (msg.obj != null) {

                    webViewLayout(
                        (WebViewControls) msg.obj
                    );
                }

                return true;


            // A load happens only when the event asks for a reload; the cache is cleared first
            // when requested, and the flags passed differ from those of the intent load.
            case LOAD_URL_MESSAGE:

                WebViewControls browserEvent = (
                    (WebViewControls) msg.obj
                );

                if ( browserEvent == null ) {

                    log.severe("[WEB] Nothing to load");

                } else if ( browserEvent.needReload() &&
                     mWeb != null ) {

                    if ( browserEvent.needClearCache() ) {

                        mWeb.clearCache(true);
                    }

                    mWeb.loadWebUrl(
                        browserEvent.getUrl(),
                        true,
                        false
                    );
                }

                return true;


            case WEBVIEW_SNAPSHOT_MSG:

                WebViewControls ve = (WebViewControls) msg.obj ;

                if ( mWeb != null ) {

                    // The snapshot comes from the drawing cache and goes back as JSON holding a
                    // PNG data URL, through the callback id carried by the message.
                    Bitmap snapshot = getWebViewSnapshot();

                    JsonSnapshot jsonSnapshot = new JsonSnapshot() ;
                    jsonSnapshot.base64 = bitmapToBase64Png(snapshot);

                    callbackOnce(
                        ve.callback,
                        GsonWrapper
                            .gson()
                            .toJson(jsonSnapshot)
                    );
                } else {

                    log.warning("Cannot get a snapshot of a null web view");
                }

                return true;


            case CONTAINER_LAYOUT_MSG:

                if (msg.obj != null) {

                    // Metrics are computed first because containerLayout builds its base rectangle
                    // straight from the width and heightAvailable fields.
                    lazyComputeMetrics() ;

                    containerLayout(
                        (ViewControls) msg.obj
                    );
                }

                return true;


            case CONTACT_MESSAGE:

                JsonContactRequest contactRequest = (JsonContactRequest) msg.obj ;

                try {

                    // On success the page gets a JSON array of contacts for the requested ids. Any
                    // failure, including a missing permission or a null cursor, is logged and
                    // answered with the error callback without a payload, if an error id was
                    // given.
                    callbackOnce(
                        contactRequest.success,
                        GsonWrapper
                            .gson()
                            .toJson(queryContacts(contactRequest.uris))
                    );

                } catch (Throwable t) {

                    log.severe("Could not retrieve contacts: " + t.getMessage() );

                    if ( contactRequest.error != null ) {

                        callbackOnce(
                            contactRequest.error,
                            null
                        );
                    }
                }

                return true;


            case WEBVIEW_LOCK_PROP_AREA_MSG:

                if ( mWeb != null ) {

                    // The object must be a Boolean; it sets whether the web view's propagation
                    // area is locked.
                    mWeb.lockWebPropagationArea = (Boolean) msg.obj;
                }
                return true;


            case TOAST_MESSAGE:

                ToastHelper.show(
                    (JsonNotif) msg.obj,
                    this
                );
                return true;


            case READY:

                // Marks the bridge as ready on the web view once the page reports it.
                mWeb.setBridgeReady() ;
                return true;

            case CAMERA_MESSAGE:

                // The params are kept so that the capture result can answer the right callbacks.
                // Video captures also use the image request code, so both come back through the
                // same case.
                cameraParams = (CameraParams) msg.obj;
                startActivityForResult(
                        makeCameraIntent((CameraParams) msg.obj),
                    CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
                );

                return true;

        }

        return false;
    }


    /* (non-Javadoc)
     * @see com.lorrorio.code.android.main.JoulActivity#handleActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the file chooser and camera request codes are handled; any other request code
        // returns false. These codes are request codes, not message codes, so sharing 100 with
        // LOAD_URL_MESSAGE does not matter.
        switch (requestCode) {

            case FILE_CHOOSER_RESULT_CODE:

                log.info("[WEB][FILE] file chooser result");

                // A result with no pending callback, such as a duplicate or late one, is
                // acknowledged but ignored.
                if (uploadMessage == null) {
                    log.warning("[WEB][FILE] No more expecting File Chooser result ...");
                    return true;
                }

                if (resultCode == RESULT_OK && data != null) {

                    // Camera apps offered in the chooser may return only a thumbnail in the "data"
                    // extra and no URI. That bitmap is written to tmp.png and handed over as a
                    // file URI, and every such result overwrites the same file.
                    if (data.getData() == null) {

                        if (data.hasExtra("data")) {

                            try {

                                File file = new File(JoulLogManager.logDir("joul_tmp", this), "tmp.png");
                                FileOutputStream out = new FileOutputStream(file);

                                Bitmap photo = (Bitmap) data.getExtras().get("data");
                                // The quality argument is ignored for PNG, which is lossless.
                                photo.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.close();

                                uploadMessage.onReceiveValue(Uri.fromFile(file));

                            } catch (Exception e) {
                                log.severe(e.getMessage());
                            }
                        }

                    } else {

                        log.info("[WEB][FILE] Setting value to " + data.getData());
                        uploadMessage.onReceiveValue(data.getData());
                    }

                } else {

                    // A cancel or empty result is answered with null so the page's file input is
                    // released.
                    log.warning("[WEB][FILE] Could not set value : " +
                                resultCode + " " + (data == null ? "null" : data.getData()));
                    uploadMessage.onReceiveValue(null);
                }

                // Cleared after every outcome, so the next chooser result is expected only after a
                // new request.
                uploadMessage = null;
                return true;

            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:

                // A photo answers its thumbnail as a PNG data URL (as snapshots do), a video its
                // URI; a canceled or empty result calls the error callback.
                final CameraParams camera = cameraParams;
                // The field is cleared before anything else, so a repeated result finds null and
                // returns without calling back twice.
                cameraParams = null;
                if (camera == null) {
                    return true;
                }
                // A null intent is allowed here: it falls through to the error callback unless a
                // photo or URI is found.
                final Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                final JsonSnapshot shot = new JsonSnapshot();
                if (resultCode == RESULT_OK && photo != null) {
                    shot.base64 = bitmapToBase64Png(photo);
                } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    shot.path = data.getData().toString();
                } else {
                    callbackOnce(camera.error, null);
                    return true;
                }
                callbackOnce(camera.success, GsonWrapper.gson().toJson(shot));
                return true;
        }

        return false ;
    }



    /**
     * Sets the web clients or chrome,
     * must be done before configureJs()
     */
    protected void configureWebClients() {

        // The web view client is bound to the web view itself, and the chrome client to this
        // activity.
        mWeb.setWebViewClient(
            new JoulWebViewClient(mWeb)
        );

        mWeb.setWebChromeClient(
            new JoulWebChromeClient(this)
        );
    }

    protected void configureJs() {

        // need to add the API to web view
        mWeb.addJavascriptInterface(
            new JoulnativeBridgeWeb(mWeb, this),
            "joulnative"
        );
    }

    @Override
    protected void onBeforeDestroy() {

        // The web container is emptied and the web view destroyed before the web view is also
        // detached from the root container.
        clearWebView() ;

        if ( mWeb != null ) {

            mWeb.removeAllViews();
            container.removeView(
                mWeb
            );

            mWeb.destroy();
        }
    }

    /**
     * Intentionally empty hook; subclasses add teardown here.
     */
    @Override protected void onBeforeFinish() {
    }

    /**
     * Lazily computes the display metrics.
     */
    protected void lazyComputeMetrics() {

        // The display is read once. After density, heightAvailable and width are all set, later
        // calls return without re-reading, until an orientation change clears width.
        if ( density == null
          || heightAvailable == null
          || width == null ) {

            // Reads the default display's metrics; densityDpi is refreshed together with the other
            // fields but is not part of the guard.
            Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE
            )).getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // For example, a 420 dpi screen gives density 2.625 and densityDpi 420.
            density    = metrics.density;
            densityDpi = metrics.densityDpi;
            // With heightPixels 1920 and a 63 px status bar, height becomes 1920 and
            // heightAvailable 1857; width is the full widthPixels.
            int statusBarHeight = SupportMethods.getStatusBarHeight(this);

            heightAvailable = (
                (height    = metrics.heightPixels) - statusBarHeight
            );

            width   = metrics.widthPixels;
        }
    }

    /**
     * Gets the density.
     *
     * @return the density
     */
    public float getDensity() {

        // Each getter fills all the metrics on first use and then unboxes its own field.
        if ( density == null ) {

            lazyComputeMetrics() ;
        }

        return density ;
    }


    /**
     * Gets the density dpi.
     *
     * @return the density dpi
     */
    public int getDensityDpi() {

        if ( densityDpi == null ) {

            lazyComputeMetrics() ;
        }

        return densityDpi ;
    }


    /**
     * Gets the height.
     *
     * @return the height
     */
    public int getHeight() {

        if ( height == null ) {

            lazyComputeMetrics() ;
        }

        return height ;
    }

    /**
     * Gets the width.
     *
     * @return the width
     */
    public int getWidth() {

        if ( width == null ) {

            lazyComputeMetrics() ;
        }

        return width ;
    }


    /**
     * Gets the height available, status bar height excluded.
     *
     * @return the height available
     */
    public int getHeightAvailable() {

        if ( heightAvailable == null ) {

            lazyComputeMetrics() ;
        }

        return heightAvailable ;
    }



    /**
     * Returns the web view
     * 
     * @throws NullException if web view was not created
     */
    public JoulWebView js() throws NullException {

        // Gives bridge code the web view and turns a missing one into a checked exception instead
        // of a null.
        if ( mWeb == null ) {

            throw new NullException();
        }

        return mWeb;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The four constants cover every orientation value, so any configuration change while a
        // web view exists is reported to the page.
        if ( mWeb != null &&
            (Configuration.ORIENTATION_UNDEFINED == newConfig.orientation
            || Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation
            || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation
            || Configuration.ORIENTATION_SQUARE == newConfig.orientation)) {

            // Clearing width forces the guard in lazyComputeMetrics to re-read the display with
            // the new orientation's dimensions.
            width = null;
            lazyComputeMetrics();

            log.fine(
                "### LAYOUT bridge.onorientationchange(" + newConfig.orientation + ")"
            );

            // The page gets the new orientation number, for example bridge.onorientationchange(2)
            // for landscape and 1 for portrait.
            mWeb.uniqueJsCall(
                JSCallBuffer.KEY.ORIENTATION,
                "bridge.onorientationchange(" + newConfig.orientation + ")"
            );
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The containerLayout.
     */
    protected Rect containerLayout = null;

    /**
     * The web view layout.
     */
    protected Rect webViewLayout = null ;

    protected Rect lazyContainerLayoutParams() {

        // Until containerLayout() records a layout, the container is taken to cover the full width
        // and the height below the status bar.
        if (containerLayout == null) {

            lazyComputeMetrics();

            containerLayout = new Rect(
                0,
                0,
                width,
                heightAvailable
            );
        }

        return containerLayout;
    }


    /**
     * Web view layout.
     *
     * @param je the view controls
     */
    protected void webViewLayout(ViewControls je) {

        if (mWeb != null && je != null) {

            // The web view's rectangle is worked out relative to the current container layout,
            // with inner set to false.
            Rect layoutParams = unsafeUpdateChildViewLayout(
                mWeb,
                je,
                lazyContainerLayoutParams(),
                false
            );

            // A null rectangle leaves the previous web view layout in place.
            if (layoutParams != null) {

                webViewLayout = layoutParams;
            }

            if (je.hasPropagationArea()) {

                // These locals shadow the metric fields. When no layout has been recorded, the web
                // view's current size is used.
                int height = webViewLayout == null ? mWeb.getHeight() : webViewLayout.height();
                int width  = webViewLayout == null ? mWeb.getWidth() : webViewLayout.width();

                if ( je.propagationAreas != null )  {

                    // Each area is turned into a pixel rectangle within the web view's size. A
                    // list of areas takes precedence over a single one, and only one of the two is
                    // applied.
                    Rect[] res = new Rect[je.propagationAreas.length];

                    for ( int i = 0, len = je.propagationAreas.length; i < len; i++ ) {

                        res[i] = je.propagationAreas[i].getRect(height, width, density, false);
                    }

                    mWeb.setPropagationAreas(res);

                } else if ( je.propagationArea != null ) {

                    mWeb.setPropagationArea(
                        je.propagationArea.getRect(height, width, density, false)
                    );
                }
            }

        }
    }


    protected Rect unsafeUpdateChildViewLayout(
        View view,
        ViewControls je,
        Rect currentLayoutParams,
        boolean inner
    ) {

        // Metrics are ensured first because the rectangle and the animation are both scaled by
        // density.
        lazyComputeMetrics() ;

        Rect resultLayoutParams = null ;


        // The target rectangle is derived from the reference layout's height and width and the
        // screen density; it can be null, in which case the view keeps its layout params.
        resultLayoutParams = je.getRect(
            currentLayoutParams.height(),
            currentLayoutParams.width(),
            density,
            inner
        );

        if (resultLayoutParams != null) {

            // The view's current params are cast to FrameLayout.LayoutParams, so the view must
            // carry params of that type.
            view
                .setLayoutParams(
                    je.getLayout(
                        (FrameLayout.LayoutParams) view.getLayoutParams(),
                        resultLayoutParams,
                        currentLayoutParams.height(),
                        currentLayoutParams.width(),
                        inner
                    )
                );
        }

        // The translation animation starts whether or not a new rectangle was applied.
        if (je.hasTranslation()) {

            je
                .translate
                .initializeAnimation(view, density)
                .start();
        }

        return resultLayoutParams;
    }

    /**
     * Conainer layout.
     *
     * @param _event the _event
     */
    protected void containerLayout(ViewControls controls) {

        // The container is laid out against the full screen minus the status bar, with inner set
        // to true; the caller has already computed the metrics.
        if ( container != null && controls != null ) {

            Rect layoutParams = unsafeUpdateChildViewLayout(
                container,
                controls,
                new Rect(
                    0,
                    0,
                    width,
                    heightAvailable
                ),
                true
            );

            if (layoutParams != null) {

                // remember last container layout
                containerLayout = layoutParams;
            }
        }
    }

    
    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Web history is consumed first; the activity's default back action runs only when the
        // page cannot go back.
        if (onBackPress()) {

            return;
        }

        super.onBackPressed();
    }

    protected boolean onBackPress() {

        // Returns true only when the web view went back, so subclasses can chain extra handling
        // before the default back action.
        if (mWeb != null && mWeb.canGoBack()) {

            mWeb.goBack();
            // go back in web history, don't finish activity
            return true;
        }

        return false;
    }

    /**
     * Make camera intent.
     *
     * @return the intent
     */
    protected Intent makeCameraIntent(
        CameraParams evc
    ) {

        // A request with image params captures a photo; any other request captures video.
        if ( evc.image != null ) {

            return new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            );
        }

        return new Intent(
            MediaStore.ACTION_VIDEO_CAPTURE
        );
    }



    public Bitmap getWebViewSnapshot() {

        // The drawing cache is switched on once and left on for later snapshots.
        if (! mWeb.isDrawingCacheEnabled() ) {

            log.fine("Enabling Drawing Cache for Web View");
            mWeb.setDrawingCacheEnabled(true);
        }

        log.fine("Getting drawing appCache bitmap of Web View");

        return mWeb.getDrawingCache();
    }

    public String bitmapToBase64Png(Bitmap bitmap) {

        // The quality argument 100 has no effect for PNG. The result is a data URL,
        // data:image/png;base64, followed by the encoded bytes, and the whole string is logged at
        // fine level.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(
            Bitmap.CompressFormat.PNG,
            100,
            byteArrayOutputStream
        );

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String ret = "data:image/png;base64," + Base64.encodeToString(byteArray, 0);

        log.fine(
            "Base 64 encoded bitmap: " + ret
        );

        return ret;
    }

    public Collection<JsonContact> queryContacts(String[] ids) {

        final ContentResolver contentResolver = getContentResolver();
        HashMap<String, JsonContact> contacts = new HashMap<String, JsonContact>() ;

        // Only name, phone and email rows are read. With no ids, rows of those kinds are read for
        // every contact.
        String where = "mimetype IN ('vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/email_v2','vnd.android.cursor.item/name')" ;

        if ( ids != null && ids.length > 0 ) {

            // quotes are doubled so that ids stay inside their literals
            where += " AND contact_id IN ('" + String.valueOf(ids[0]).replace("'", "''") ;
            for ( int i = 1, len = ids.length; i < len; i++) {
                where += "','" + String.valueOf(ids[i]).replace("'", "''") ;

            } where += "')" ;
        }

        // A null projection returns all columns of the data rows, so the column indexes below are
        // looked up by name.
        Cursor cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            where,
            null,
            null
        );

        final int colContactId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        final int colMimetype = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        final int colFirstName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        final int colLastName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
        final int colFullName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        final int colPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        final int colEmailAddress = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

        // Rows come one per data item, so they are merged per contact id. Name rows set the name
        // fields, overwriting earlier ones, while phone and email rows append values.
        while (cursor.moveToNext()) {

            String mimetype = cursor.getString(colMimetype) ;

            if ( ! cursor.isNull(colContactId) ) {

                final String contactId = cursor.getString(colContactId);
                JsonContact contact = contacts.get(contactId);

                if ( contact == null ) {
                    contact = new JsonContact(contactId);
                    contacts.put(contactId, contact);
                }

                if ( ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) ) {

                    if (!cursor.isNull(colFirstName)) {
                        contact.firstName = cursor.getString(colFirstName);
                    } if (!cursor.isNull(colLastName)) {
                        contact.lastName = cursor.getString(colLastName);
                    } if (!cursor.isNull(colFullName)) {
                        contact.nickname = cursor.getString(colFullName);
                    }
                } else if ( ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype) ) {

                    if ( ! cursor.isNull(colPhoneNumber) ) {
                        contact.addPhoneNumber(cursor.getString(colPhoneNumber));
                    }
                } else if ( ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype) ) {

                    if ( ! cursor.isNull(colEmailAddress) ) {
                        contact.addEmailAddress(cursor.getString(colEmailAddress));
                    }
                }
            }
        }

        cursor.close();
        // The collection comes from a HashMap, so contact order is unspecified, and ids with no
        // matching rows are simply absent.
        return contacts.values() ;
    }

    public void handleFileChooserRequest(ValueCallback<Uri> callback, String mimetype) {

        log.info("[WEB][FILE] Making intent for file chooser");

        // A newer request replaces any callback still pending, and the older one is never
        // answered.
        uploadMessage = callback;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent videoIntent  = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimetype);

        Intent chooserIntent = Intent.createChooser(i, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent , videoIntent });

        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
    }


    /**
     * Builds an intent launching the given app,
     * or its market page when it is not installed.
     *
     * @param packageName the package name
     * @return the intent
     */
    public Intent startOtherApp(String packageName) {

        Intent otherApp = getPackageManager()
            .getLaunchIntentForPackage(
                packageName
            );

        if ( otherApp != null ) {

            otherApp.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            );

        } else {

            otherApp = new Intent(
                Intent.ACTION_VIEW
            );

            otherApp.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            );

            otherApp.setData(
                Uri.parse(
                    "market://details?id="
                        + packageName
                )
            );
        }

        return otherApp ;
    }


    /**
     * Mm update splash screen.
     *
     * @param options the options
     */
    public void updateSplashScreen(JsonSplashScreenOptions options) {

        if (splashScreen != null) {

            // Options are applied to the current fragment before its visibility is changed.
            splashScreen.update(options);

            if ( options != null
              && options.vis != null ) {

                // vis 1 always shows, and a negative vis shows only when the fragment is not
                // added. Any other value hides it, including a negative vis on a fragment that is
                // already added.
                if ( options.vis == 1 ||
                    (! splashScreen.isAdded() && options.vis < 0) ) {

                    splashScreen.show(getFragmentManager(), container);
                    // A re-shown splash inflates a new view: the text and progress go to that one.
                    getFragmentManager().executePendingTransactions();
                    splashScreen.update(options);

                } else {

                    splashScreen.hide(getFragmentManager());
                }
            }

        } else {

            // Reached before createViews has run or when no splash fragment was created.
            log.fine("[SPLASH] no splashscreen view yet");
        }
    }

    public void onProgressChanged(int newProgress) {
        // Progress goes straight to the splash's progress bar; nothing happens without a splash.
        if ( splashScreen != null ) {
            splashScreen.progressBar.setProgress(newProgress);
        }
    }


    // calls are from other thread
    public void callbackOnce(String callbackId, String message) {

        // With id cb7 and message {"a":1} the script is bridge.callbackOnce("cb7",{"a":1}). The
        // message is inserted raw, so it must be a valid JavaScript expression. The script runs on
        // the web view when handleMessage receives the CALL_JS message.
        if ( callbackId != null ) {

            message(
                CALL_JS,
                    message != null
                    ? "bridge.callbackOnce(" + "\"" + callbackId + "\"" + "," + message + ")" :
                    "bridge.callbackOnce(" + "\"" + callbackId + "\"" +  ")"
            );
        }
    }


    /**
     * Same construction as callbackOnce, but calls bridge.callbackKeep, for callbacks the page
     * keeps. A null id sends nothing.
     */
    public void callbackKeep(String callbackId, String message) {

        if ( callbackId != null ) {

            message(
                CALL_JS,
                message != null
                    ? "bridge.callbackKeep(" + "\"" + callbackId + "\"" + "," + message + ")" :
                    "bridge.callbackKeep(" + "\"" + callbackId + "\"" +  ")"
            );
        }
    }

    public SplashScreenFragment createSplashScreenView() {
        // Default is no splash; subclasses return a fragment and createViews shows it.
        return null ;
    }

    /**
     * Should auto hide splashscreen.
     *
     * @return true, if successful
     */
    public boolean shouldAutoHideSplashscreen() {
        // Subclasses can return false to keep the splash until the page or a load event hides it.
        return true ;
    }

}
