/*
 * Starts the app through AppTests the way Android launches it and checks what the first screen
 * holds. It looks for the page loaded from the local app URL, the app's tag in the user agent, the
 * splash fragment, the map view with its GoogleMap, and the object exposed to the page as
 * joulnative. A second test checks that a URL saved in the SettingsActivity preferences is the one
 * loaded on the next start. It also checks that Ctx then points at the new application context.
 */
package com.lorrorio.code.gartevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.lorrorio.code.android.map.MapViewTouchable;
import com.lorrorio.code.android.map.bridge.JoulnativeBridgeMap;
import com.lorrorio.code.android.web.SplashScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the app starts as Android starts it; prints what it shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsSplashMapAndWebApp() {
        // start() runs the activity through setup and drains the main looper, so the fields read
        // below are already set.
        GartevanPublicActivity a = AppTests.start().get();
        WebView web = AppTests.web(a);
        // Private fields are read by name through reflection; renaming one in
        // GartevanPublicActivity makes this fail with an AssertionError.
        SplashScreenFragment splash = (SplashScreenFragment) AppTests.get(a, "splashScreen");
        MapViewTouchable map = (MapViewTouchable) AppTests.get(a, "mMap");
        GoogleMap googleMap = (GoogleMap) AppTests.get(a, "googleMap");
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("[start] URL loaded: " + url + "\n[start] user agent: " + web.getSettings().getUserAgentString()
                + "\n[start] splash shown: " + splash.isAdded() + ", text: " + ((android.widget.TextView) a.findViewById(R.id.splash_text)).getText()
                + "\n[start] map view attached: " + map.isAttachedToWindow() + ", map ready: " + (googleMap != null)
                + "\n[start] joulnative: " + AppTests.bridge(a).getClass().getName());

        assertEquals("http://localhost:8080/app/", url);
        // Only looks for the app's tag inside the user agent, not for an exact string.
        assertTrue(web.getSettings().getUserAgentString().contains(" Gartevan/"));
        assertTrue(splash.isAdded() && splash.getView().getVisibility() == View.VISIBLE);
        assertTrue(map.isAttachedToWindow());
        assertNotNull(googleMap);
        assertTrue(AppTests.bridge(a) instanceof JoulnativeBridgeMap);
    }

    @Test
    public void savedUrlIsLoadedOnTheNextStart() {
        // The first start only serves to reach the app's preferences; commit writes synchronously,
        // so the value is stored before the second start reads it.
        AppTests.start().get().getSharedPreferences("SettingsActivity", 0).edit()
                .putString("jsUrl", "http://localhost:8080/app/#/saved").commit();
        GartevanPublicActivity a = AppTests.start().get();
        assertEquals("http://localhost:8080/app/#/saved", shadowOf(AppTests.web(a)).getLastLoadedUrl());
        // Each start builds a new application, so this passes only if Ctx was reset and filled
        // again with this start's context.
        assertSame(a.getApplicationContext(), net.gartevan.android.control.Ctx.get().applicationContext());
    }
}
