/*
 * Hosts the web app inside a map activity and decides what page it opens: intent extras with a
 * namespace come first, then an http(s) or gartevan data URL, then the last saved URL, then the
 * raw intent data string. Web view broadcasts and handler messages drive an ErrorFragment that is
 * shown on load errors and hidden when the page loads or a new URL is requested. Each URL passed
 * through LOAD_URL_MESSAGE is saved to shared preferences so the next launch can reopen it.
 * Orientation stays portrait unless the screen is large or extra large, the system auto-rotate
 * setting is on and no splash screen is showing. A content observer keeps that setting in sync,
 * and it is unregistered before destroy.
 */
package com.lorrorio.code.gartevan.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.lorrorio.code.android.main.PermissionManager;
import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.web.SplashScreenFragment;
import com.lorrorio.code.android.web.bridge.JsonSplashScreenOptions;
import com.lorrorio.code.android.web.bridge.WebViewControls;
import com.lorrorio.code.gartevan.android.web.ErrorFragment;
import com.lorrorio.code.gartevan.android.web.GartevanSplashScreenFragment;

import java.net.URI;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Broadcasts;

public class GartevanPublicActivity extends JoulMapActivity {

    /**
     * Extra keys read by handleGartevanIntent; several of these strings are also accepted as query
     * tags by parseUrlQuery.
     */
    public static final String EXTRA_NAMESPACE = "namespace";
    public static final String EXTRA_ROUTE = "route";
    public static final String EXTRA_POI = "poi";

    public static final String EXTRA_BUS_STOP = "busStop";
    public static final String EXTRA_STATION = "station";
    public static final String EXTRA_LINE = "line";
    public static final String EXTRA_DIRECTION = "direction";
    public static final String EXTRA_ITINERARY = "itinerary";
    public static final String EXTRA_MISSION = "mission";
    public static final String EXTRA_VEHICLE = "vehicle";

    /**
     * Handler message code that shows the error fragment; msg.obj must hold the text to display,
     * because handleMessage calls toString on it.
     */
    public static final int SHOW_ERROR_VIEW = 401;

    private static final Logger log = Logger.getLogger(GartevanPublicActivity.class.getName());

    /**
     * Set once in onSetup, and true only for large or extra large screen layouts.
     */
    protected boolean enableLandscape;
    /**
     * Mirrors the system ACCELEROMETER_ROTATION setting, where a value of 1 means true; the
     * observer keeps it current.
     */
    protected boolean accelerometerRotation = false;
    protected ContentObserver accelerometerRotationObserver = null;
    /**
     * Built on first use by lazyGetQuitDialog and reused on every later back press.
     */
    protected AlertDialog quitDialog = null;

    /**
     * Stays null until createViews runs, so every use checks for null first.
     */
    protected ErrorFragment errorFragment = null;

    /******************************************** ACTIVITY OVERRIDES ********************************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Window window = getWindow();
        // Added before super.onCreate, so the flag is already on the window when the parent runs
        // its setup.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        final Context appContext = getApplicationContext();
        // Later code calls ApplicationConfig.get() for the host URL, so the config is booted from
        // the hostname and path resources before the parent's onCreate.
        ApplicationConfig.boot(
                appContext.getString(R.string.pollModuleHostname)
                        + appContext.getString(R.string.webappUrlPath), " Gartevan/", this.getApplication());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected ViewGroup createViews(Bundle savedInstanceState) {
        final ViewGroup ret = super.createViews(savedInstanceState);

        // Created only after the parent has built its views, because the fragment is later shown
        // inside container.
        errorFragment = new ErrorFragment().setActivity(this);

        return ret;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // The web container takes insets for all system bars, the map only for the bottom bar, and
        // any other view uses its default handling.
        if (v == mWebContainer) {
            return onApplyWindowInsetsSystemBars(v, insets);
        } else if (v == mMap) {
            return onApplyWindowBottomInsetsSystemBar(v, insets);
        }
        return v.onApplyWindowInsets(insets);
    }


    @Override
    protected void onAfterSetup(Bundle savedInstanceState) {
        super.onAfterSetup(savedInstanceState);

        mWeb.setBackgroundColor(Color.TRANSPARENT);

        // A page named by the intent wins. Otherwise the saved URL is used, or, when nothing was
        // saved, the intent data string; both go through resolveIntentUrl.
        if (!handleGartevanIntent(getIntent())) {
            if (mWeb != null) {
                String savedUrl = getSavedUrl();
                String url;

                if (savedUrl == null) {
                    url = resolveIntentUrl(getIntent().getDataString());
                } else {
                    url = resolveIntentUrl(savedUrl);
                    log.info("[NATIVE][URL] load previous url " + url);
                }

                mWeb.loadWebUrl(url, false, false);
            }
        }
    }

    @Override
    protected void afterNewIntent(Intent intent) {
        // A new intent replaces the page only when it carries a namespace extra or a usable data
        // URL; otherwise the current page stays.
        handleGartevanIntent(intent);
    }

    @Override
    protected boolean onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // An HTTP error shows the error view at once. Returning true keeps the broadcast from
        // reaching the parent.
        if ("net.gartevan.android.WEBVIEW_HTTP_ERROR".equals(action)) {
            final int code = intent.getIntExtra("code", 0);
            final String description = intent.getStringExtra("description");
            final String url = intent.getStringExtra("url");
            final int nbErrors = intent.getIntExtra("nbErrors", 0);

            log.severe("[WebViewClient][ERROR] Http error: " + code + " : " + description + " : " + url + ". Try #" + nbErrors + "/5");
            messageUnique(SHOW_ERROR_VIEW, "Code: " + code + "\nDescription: " + description);
            return true;
        }

        if ("net.gartevan.android.WEBVIEW_JS_ERROR_ONLOAD".equals(action)) {
            final int code = intent.getIntExtra("code", 0);
            final String description = intent.getStringExtra("description");
            final String url  = intent.getStringExtra("url");

            log.severe("[WebViewClient][ERROR][JS] error on load: " + code + " : " + description + " : " + url);
            // A JS error during load only schedules the error view after 30000 ms, and only while
            // the JS side is not ready yet.
            if(!mWeb.isJsReady()) {
                messageDelayed(SHOW_ERROR_VIEW, "Code: " + code + "\nDescription: " + description, 30000L);
            }
            return true;
        }

        if ("net.gartevan.android.WEBVIEW_JS_ERROR".equals(action)) {
            final int lineNumber = intent.getIntExtra("line", 0);
            final String error = intent.getStringExtra("msg");
            final String source = intent.getStringExtra("src");
            final int nb = intent.getIntExtra("nb", 0);

            // Same 30 s delayed error as above, and only while the JS side is not ready.
            if(!mWeb.isJsReady()) {
                messageDelayed(SHOW_ERROR_VIEW, "Source: " + source + "\nline: " + lineNumber + "\nerror: " + error, 30000L);
            }
            return true;
        }

        // A successful load hides any error view and then falls through, so the parent still
        // receives this broadcast.
        if ("net.gartevan.android.WEBVIEW_LOADED".equals(action)) {
            if(errorFragment != null) {
                errorFragment.hide(getFragmentManager());
            }
        }

        return super.onReceive(context, intent);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Hides the error and saves the requested URL, then breaks instead of returning, so
            // the parent still handles the load itself.
            case LOAD_URL_MESSAGE:
                if(errorFragment != null) {
                    errorFragment.hide(getFragmentManager());
                }
                WebViewControls controls = (WebViewControls) msg.obj;
                if(controls != null && controls.getUrl() != null) {
                    saveUrl(controls.getUrl());
                }
                break;

            // Returns true, so the parent never sees this message code.
            case SHOW_ERROR_VIEW:
                if (errorFragment != null) {
                    errorFragment.setError(getString(com.lorrorio.code.android.R.string.error_loading), msg.obj.toString());
                    errorFragment.show(getFragmentManager(), container);
                }
                return true;
        }

        return super.handleMessage(msg);
    }

    /**
     * Writes to the "SettingsActivity" preferences under "jsUrl" with a synchronous commit; a null
     * URL leaves the stored value unchanged.
     */
    protected void saveUrl(String url) {
        SharedPreferences.Editor prefEditor = getApplicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit();
        if(url != null) {
            prefEditor.putString("jsUrl", url);
        }
        prefEditor.commit();
    }

    /**
     * Returns null when no URL was ever saved, which makes onAfterSetup fall back to the intent
     * data string.
     */
    protected String getSavedUrl() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        return prefs.getString("jsUrl", null);
    }

    protected AlertDialog lazyGetQuitDialog() {
        if (quitDialog != null) return quitDialog;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_dialog);
        // On API 21 and above, Yes finishes the task and removes it from recents; older versions
        // finish every activity with this affinity.
        builder.setPositiveButton(com.lorrorio.code.android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finishAffinity();
                }
            }
        });
        builder.setNegativeButton(com.lorrorio.code.android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                quitDialog.dismiss();
            }
        });

        quitDialog = builder.create();
        return quitDialog;
    }

    @Override
    protected boolean onBackPress() {
        // The parent gets first chance to consume the press. Otherwise the quit dialog is shown
        // and true is returned, so back never finishes the activity directly.
        if (super.onBackPress()) {
            return true;
        }

        lazyGetQuitDialog().show();
        return true;
    }

    /******************************************** INTENT HANDLING ********************************************/

    protected String parseUrlQuery(String query, boolean requireAlias) {

        // Rebuilds a query string with canonical keys: tags are lower-cased, known aliases are
        // mapped, and unknown tags are dropped. For example, "ns=paris&line=12&foo=1" gives
        // "alias=paris&route=12&", because the separator depends on the field's index and not on
        // whether a later field is kept. An empty or null query gives "".
        String buf = "";
        boolean hasAlias = false;

        if(query != null && !query.isEmpty()) {
            final String[] fields = query.split("&");

            for (int i = 0, len = fields.length; i < len; i++) {
                final String field = fields[i];
                if(field == null) continue;
                final String[] params = field.split("=");
                // Only the text before the first "=" is the tag, and only the text between the
                // first and second "=" is the value; a field without "=" gives a null value, which
                // is appended as "null".
                final String tag = params[0].toLowerCase();
                final String value = params.length > 1 ? params[1] : null;
                if (EXTRA_NAMESPACE.equals(tag) || "ns".equals(tag) || "alias".equals(tag)) {
                    hasAlias = true;
                    buf += "alias=" + value;
                } else if(EXTRA_ROUTE.equals(tag)
                        || "line".equals(tag)
                        || "lineid".equals(tag)
                        || "routeid".equals(tag)) {
                    buf += "route=" + value;
                } else if(EXTRA_POI.equals(tag)
                        || "busstop".equals(tag)
                        || "station".equals(tag)
                        || "stop".equals(tag)
                        || "stopid".equals(tag)
                        || "poiid".equals(tag)
                        || "stationid".equals(tag)) {
                    buf += "busStop=" + value;
                } else if(EXTRA_DIRECTION.equals(tag) || "dir".equals(tag)) {
                    buf += "direction=" + value;
                } else if(EXTRA_ITINERARY.equals(tag)
                        || "itineraryid".equals(tag)
                        || "iti".equals(tag)) {
                    buf += "itinerary=" + value;
                } else if(EXTRA_MISSION.equals(tag)
                        || "missionid".equals(tag)) {
                    buf += "mission=" + value;
                } else if(EXTRA_VEHICLE.equals(tag)
                        || "provider".equals(tag)
                        || "pid".equals(tag)
                        || "vid".equals(tag)) {
                    buf += "vid=" + value;
                } else {
                    // skip field
                    continue;
                }

                if (i < len - 1) {
                    buf += "&";
                }
            }
        }

        // With requireAlias set, a result with no namespace, ns or alias tag becomes null, and
        // callers treat that as an unusable URL.
        if(requireAlias && !hasAlias) {
            buf = null;
        }

        return buf;

    }

    /**
     * Builds the web app URL from an external link and loads it; any exception, such as URI.create
     * rejecting the string, returns false.
     */
    protected boolean loadWebUrlFromGartevanUrl(String scheme, String dataString) {
        try{
            final ApplicationConfig applicationConfig = ApplicationConfig.get();
            String url = applicationConfig.getHostUrl();
            final URI uri = URI.create(dataString);

            if ("http".equals(scheme) || "https".equals(scheme)) {
                final String path = uri.getPath();
                String alias = null;

                if(path != null && path.length() > 1) {
                    final String[] pathParts = path.split("/");

                    for (int i= pathParts.length - 1; i >= 0; i--) {
                        if(pathParts[i] != null && pathParts[i].length() > 0) {
                            alias = pathParts[i];
                            break;
                        }
                    }

                    if(alias != null) {
                        url += "?alias=" + alias;

                        final String parsedQuery = parseUrlQuery(uri.getQuery(), false);

                        if(parsedQuery != null) {
                            url += "&" + parsedQuery;
                        }

                    }

                } else {
                    // With no path, or only "/", the query itself must name the alias, or false is
                    // returned.
                    final String parsedQuery = parseUrlQuery(uri.getQuery(), true);
                    if(parsedQuery == null) return false;
                    url += "?" + parsedQuery;
                }

            } else if ("gartevan".equals(scheme)) {
                final String host = uri.getHost();
                final String parsedQuery = parseUrlQuery(uri.getQuery(), (host == null));
                if(parsedQuery == null) return false;
                if(host != null) {
                    url += "?alias=" + host + "&" + parsedQuery;
                } else {
                    url += "?" + parsedQuery;
                }

            }

            log.info("Intent with dataString=" + dataString + ", load url " + url);
            mWeb.loadWebUrl(url, true, false);
            return true;
        } catch(Throwable tr) {
            return false;
        }
    }

    /**
     * Returns false only when there is neither a namespace extra nor a data string, or when the
     * data URL could not be used.
     */
    protected boolean handleGartevanIntent(Intent intent) {
        final String namespace = intent.getStringExtra(EXTRA_NAMESPACE);
        final String route = intent.getStringExtra(EXTRA_ROUTE);
        final String poi = intent.getStringExtra(EXTRA_POI);
        final String busStop = intent.getStringExtra(EXTRA_BUS_STOP);
        final String line = intent.getStringExtra(EXTRA_LINE);
        final String station = intent.getStringExtra(EXTRA_STATION);
        final String direction = intent.getStringExtra(EXTRA_DIRECTION);
        final String mission = intent.getStringExtra(EXTRA_MISSION);
        final String itinerary = intent.getStringExtra(EXTRA_ITINERARY);
        final String vehicle = intent.getStringExtra(EXTRA_VEHICLE);

        if (namespace != null) {
            final ApplicationConfig applicationConfig = ApplicationConfig.get();
            // Unlike the data URL path, this uses the key "namespace" and passes extras through
            // without encoding.
            String url = applicationConfig.getHostUrl() + "?namespace=" + namespace;

            // When both are set, route beats line; likewise poi beats busStop and station, and
            // direction beats itinerary.
            if(route != null) {
                url += "&route=" + route;
            } else if(line != null) {
                url += "&route=" + line;
            }

            if(poi != null) {
                url += "&busStop=" + poi;
            } else if(busStop != null) {
                url += "&busStop=" + busStop;
            } else if(station != null) {
                url += "&busStop=" + station;
            }

            if(direction != null) {
                url += "&direction=" + direction;
            } else if(itinerary != null) {
                url += "&itinerary=" + itinerary;
            }

            if(mission != null) {
                url += "&mission=" + mission;
            }

            if(vehicle != null) {
                url += "&vehicle=" + vehicle;
            }

            log.info("Intent with namespace=" + namespace + " route=" + route + " poi=" + poi + ", " + intent.toString() + ", url = " + url);
            mWeb.loadWebUrl(url, true, false);
            return true;
        } else {
            final String dataString = intent.getDataString();
            if(dataString != null) {
                return loadWebUrlFromGartevanUrl(intent.getScheme(), dataString);
            }
        }

        return false;
    }

    /******************************************** PUPPETEER INTERFACE IMPL ********************************************/

    @Override
    public SplashScreenFragment createSplashScreenView() {
        return new GartevanSplashScreenFragment();
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        super.onSetup(savedInstanceState);

        // Starts in portrait; updateScreenOrientation may allow sensor rotation later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        enableLandscape = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (enableLandscape) {
            try {
                accelerometerRotation = readAccelerometerRotationSetting();
                log.info("Init accelerometerRotation to " + accelerometerRotation);
                // Runs on the parent's handler; it is registered only when the first read of the
                // setting succeeds.
                accelerometerRotationObserver = new ContentObserver(handler) {
                    public void onChange(boolean selfChange) {
                        syncAccelerometerRotationSetting();
                    }
                };
                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, accelerometerRotationObserver);
            } catch (Settings.SettingNotFoundException ex) {
                log.warning("ACCELEROMETER_ROTATION setting not found, defaulting to 0");
                accelerometerRotation = false;
            }
        }

        // Asks for the permissions that GartevanPublicApplication lists; the result arrives in
        // onRequestPermissionsResult.
        PermissionManager.checkPermissions(this, GartevanPublicApplication.REQUESTED_PERMISSIONS);
    }

    @Override
    protected void onBeforeDestroy() {
        super.onBeforeDestroy();
        // Cleared after unregistering, so repeated calls do nothing.
        if (accelerometerRotationObserver != null) {
            getContentResolver().unregisterContentObserver(accelerometerRotationObserver);
            accelerometerRotationObserver = null;
        }
    }

    @Override
    public void updateSplashScreen(JsonSplashScreenOptions options) {
        super.updateSplashScreen(options);

        // Splash visibility is part of the orientation rule, so orientation is checked again
        // whenever the splash changes.
        updateScreenOrientation();
    }

    /******************************************** ORIENTATION ********************************************/

    protected boolean readAccelerometerRotationSetting() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION) == 1;
    }

    protected void syncAccelerometerRotationSetting() {
        try {
            final boolean newRotation = readAccelerometerRotationSetting();
            // Orientation is recomputed only when the setting really changed.
            if (accelerometerRotation != newRotation) {
                log.info("Updating screen orientation on rotation setting change to " + newRotation);
                accelerometerRotation = newRotation;
                updateScreenOrientation();
            }
        } catch (Settings.SettingNotFoundException ex) {
            // should never happen
            log.severe("WTF could not find ACCELEROMETER_ROTATION setting after reading it once");
        }
    }

    protected void updateScreenOrientation() {
        // Sensor rotation needs all three conditions; for example, a tablet with auto-rotate on
        // still stays portrait while the splash screen is displayed.
        if (accelerometerRotation && enableLandscape && (splashScreen == null || !splashScreen.isDisplayed())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /******************************************** WEBVIEW OVERRIDES ********************************************/

    @Override
    public void lazyInitWebView() {
        // No impl here
    }

    @Override
    public boolean shouldAutoHideSplashscreen() {
        // Tells the parent not to hide the splash screen on its own.
        return false;
    }
    /******************************************** WEBCHROME CLIENT OVERRIDES ********************************************/

    @Override
    public void onProgressChanged(int progress) {
        // The progress bar is hidden on the first callback, whatever the progress value.
        if (splashScreen != null) {
            splashScreen.hideProgressBar();
        }
    }

    /******************************************** MAPMANAGER VIEW OVERRIDES ********************************************/

    @Override
    protected boolean createMapView(Bundle savedInstanceState, int layout) {
        super.createMapView(savedInstanceState, layout);
        // Always returns false, whatever the parent's call returned.
        return false;
    }

    /******************************************** PERMISSIONS ********************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only ACCESS_FINE_LOCATION matters; the loop stops at its entry whether or not it was
        // granted, and the request code is ignored.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    accessFineLocationPermissionFlag = true;
                    Broadcasts.send(new Intent("net.gartevan.android.PERMISSIONS_GRANTED"));
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When returning to a visible error: if the JS side is ready, the error is hidden;
        // otherwise LOAD_URL_MESSAGE is posted with the host URL, and handleMessage hides the
        // error and saves that URL.
        if (errorFragment != null) {
            if(errorFragment.isDisplayed()) {
                if(mWeb != null && mWeb.isJsReady()) {
                    errorFragment.hide(getFragmentManager());
                } else {
                    messageUnique(LOAD_URL_MESSAGE, new WebViewControls(ApplicationConfig.get().getHostUrl()));
                }
            }
        }
    }
}
