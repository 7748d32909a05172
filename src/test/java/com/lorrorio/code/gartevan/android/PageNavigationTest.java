/*
 * Drives GartevanPublicActivity through navigation and checks the URL the WebView loads after each
 * step. The steps cover deep links and intent extras turned into query parameters, the back key
 * walking page history before a quit dialog, and the error fragment raised by broadcasts with its
 * reload and clear buttons. They also cover delayed JS error handling and splash screen updates
 * sent through the web bridge. Any step that posts work to the main looper is followed by an idle
 * before asserting, and loaded() idles itself before reading the shadow's last loaded URL.
 */
package com.lorrorio.code.gartevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrorio.code.android.web.SplashScreenFragment;
import com.lorrorio.code.android.web.bridge.JoulnativeBridgeWeb;
import com.lorrorio.code.gartevan.android.web.ErrorFragment;

import java.io.File;
import java.time.Duration;

import net.gartevan.android.control.Broadcasts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    /**
     * The app's base URL; expected URLs append their query string right after its final slash.
     */
    private static final String APP = "http://localhost:8080/app/";

    private static String loaded(GartevanPublicActivity a) {
        AppTests.idle();
        return shadowOf(AppTests.web(a)).getLastLoadedUrl();
    }

    @Test
    public void deepLinksAndExtrasLoadTheTranslatedUrl() {
        // The custom-scheme link's host becomes alias, and its line and stop parameters are
        // renamed route and busStop.
        ActivityController<GartevanPublicActivity> c = AppTests.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("gartevan://metro?line=12&stop=34")));
        GartevanPublicActivity a = c.get();
        assertEquals(APP + "?alias=metro&route=12&busStop=34", loaded(a));

        // newIntent delivers to the running activity; for this https link the last path segment
        // becomes alias and dir becomes direction.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/city/tram?dir=2")));
        assertEquals(APP + "?alias=tram&direction=2", loaded(a));

        // An intent with extras but no data: namespace and route pass through, and poi becomes
        // busStop.
        c.newIntent(new Intent().putExtra("namespace", "bus").putExtra("route", "7").putExtra("poi", "9"));
        assertEquals(APP + "?namespace=bus&route=7&busStop=9", loaded(a));
    }

    @Test
    public void backGoesBackInThePageElseAsksToQuit() {
        GartevanPublicActivity a = AppTests.start().get();
        // Two history entries give the first back press somewhere to go.
        shadowOf(AppTests.web(a)).pushEntryToHistory(APP);
        shadowOf(AppTests.web(a)).pushEntryToHistory(APP + "page2");
        // With history left, back goes back in the WebView and no dialog appears.
        a.onBackPressed();
        assertEquals(APP, AppTests.web(a).getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // No history left, so back now opens the quit dialog.
        a.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        // The negative button dismisses the dialog and keeps the activity running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTests.idle();
        assertFalse(quit.isShowing());
        assertFalse(a.isFinishing());

        // The same dialog object is shown again, as the check on quit shows.
        a.onBackPressed();
        assertTrue(quit.isShowing());
        // The positive button finishes the activity.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTests.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorViewShowsReloadsClearsAndHides() throws Exception {
        GartevanPublicActivity a = AppTests.start().get();
        ErrorFragment error = (ErrorFragment) AppTests.get(a, "errorFragment");
        // The HTTP error broadcast adds the error fragment once the main looper runs.
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_HTTP_ERROR").putExtra("code", 503).putExtra("description", "down"));
        AppTests.idle();
        assertTrue(error.isAdded());
        assertEquals("Code: 503\nDescription: down", ((TextView) error.getView().findViewById(R.id.errorDescription)).getText().toString());

        // Another page is loaded first, so the check after reload shows that the app URL was
        // loaded anew.
        AppTests.web(a).loadUrl("about:blank");
        error.getView().findViewById(R.id.reloadWebView).performClick();
        // Reload loads the app URL and removes the error fragment.
        assertEquals(APP, loaded(a));
        assertFalse(error.isAdded());

        // No extras this time; only the fragment's presence matters before clear is tapped.
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_HTTP_ERROR"));
        AppTests.idle();
        // A file in the cache directory's parent, the app's data directory, and a saved jsUrl give
        // the clear action something to remove.
        File junk = new File(a.getCacheDir().getParentFile(), "junk.txt");
        assertTrue(junk.createNewFile());
        a.getSharedPreferences("SettingsActivity", 0).edit().putString("jsUrl", APP + "x").commit();
        // Clear asks first; only the positive answer deletes the file and empties the
        // SettingsActivity preferences.
        error.getView().findViewById(R.id.clear).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTests.idle();
        assertFalse(junk.exists());
        assertTrue(a.getSharedPreferences("SettingsActivity", 0).getAll().isEmpty());

        // A page-loaded broadcast hides the error fragment.
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_LOADED"));
        AppTests.idle();
        assertFalse(error.isAdded());
    }

    @Test
    public void jsErrorsShowTheErrorViewLaterOnlyWhileThePageIsNotReady() {
        GartevanPublicActivity a = AppTests.start().get();
        ErrorFragment error = (ErrorFragment) AppTests.get(a, "errorFragment");
        // A JS error does not show the error view at once; it appears after a delay, within 30
        // seconds of main-looper time.
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_JS_ERROR").putExtra("msg", "boom"));
        AppTests.idle();
        assertFalse(error.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(error.isAdded());

        // Once the page has loaded and the bridge reports ready, a load-time JS error no longer
        // shows the view, even after 31 seconds.
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_LOADED"));
        bridge(a).ready();
        AppTests.idle();
        Broadcasts.send(new Intent("net.gartevan.android.WEBVIEW_JS_ERROR_ONLOAD"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(error.isAdded());
    }

    @Test
    public void splashScreenShowsHidesAndShowsTextAndProgress() {
        GartevanPublicActivity a = AppTests.start().get();
        SplashScreenFragment splash = (SplashScreenFragment) AppTests.get(a, "splashScreen");
        assertTrue(splash.isAdded());
        // splashScreen takes a JSON string; text alone sets the label and leaves the progress bar
        // invisible.
        bridge(a).splashScreen("{\"text\":\"Loading lines\"}");
        AppTests.idle();
        TextView text = splash.getView().findViewById(R.id.splash_text);
        ProgressBar bar = splash.getView().findViewById(R.id.splash_progress_bar);
        assertEquals("Loading lines", text.getText().toString());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // progress is a fraction of bar.getMax(), so 0.5 gives half of max; the text is cleared
        // because none was given.
        bridge(a).splashScreen("{\"progress\":0.5}");
        AppTests.idle();
        assertEquals("", text.getText().toString());
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Called directly on the main thread without idling, so the bar is GONE at once after a
        // load progress of 80.
        shadowOf(AppTests.web(a)).getWebChromeClient().onProgressChanged(AppTests.web(a), 80);
        assertEquals(View.GONE, bar.getVisibility());

        // vis 0 removes the fragment; a later vis 1 adds it again, and text in the same call is
        // applied to the new view.
        bridge(a).splashScreen("{\"vis\":0}");
        AppTests.idle();
        assertFalse(splash.isAdded());
        bridge(a).splashScreen("{\"text\":\"Updating timetable\",\"vis\":1}");
        AppTests.idle();
        assertTrue(splash.isAdded());
        assertEquals("Updating timetable", ((TextView) splash.getView().findViewById(R.id.splash_text)).getText().toString());
    }

    /**
     * Cast to the web bridge type to call ready and splashScreen as the page would.
     */
    private static JoulnativeBridgeWeb bridge(GartevanPublicActivity a) {
        return (JoulnativeBridgeWeb) AppTests.bridge(a);
    }
}
