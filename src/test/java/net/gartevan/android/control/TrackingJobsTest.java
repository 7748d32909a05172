/*
 * Plays the Android side of location tracking around the app. Tests start the activity and call
 * the JoulnativeTrackBridge as the web page would. They then build the GeolocService the app asked
 * Android to start, feed it GPS fixes and battery broadcasts through Robolectric, and check
 * listeners, notifications and the JS sent back to the page. settle drains the service's
 * HandlerThread and the main looper three times because each can post work to the other. Services
 * built here are kept in a list and destroyed after each test.
 */
package net.gartevan.android.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrorio.code.android.location.GeolocService;
import com.lorrorio.code.android.location.bridge.JoulnativeTrackBridge;
import com.lorrorio.code.android.main.SettingsActivity;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Tracking jobs T1-T6: the page tracks through GeolocService, the device stands in through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * The application Robolectric built for this test; the activity started later belongs to the
     * same one.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final String fine = Manifest.permission.ACCESS_FINE_LOCATION;
    GartevanPublicActivity a;
    JoulnativeTrackBridge page;
    GeolocService service;
    final List<ServiceController<GeolocService>> services = new ArrayList<>();

    @After
    public void destroyServices() {
        for (ServiceController<GeolocService> c : services) c.destroy();
    }

    /** Starts the app with the page ready and the location permission as given. */
    private void start(boolean granted) {
        // Granted before start, so the permission is in place when the page asks to track; t6
        // leaves it denied.
        if (granted) shadowOf(app).grantPermissions(fine);
        a = AppTests.start().get();
        page = (JoulnativeTrackBridge) AppTests.bridge(a);
        page.ready();
        AppTests.idle();
    }

    /** Plays the device: creates the service the app asked Android to start. */
    private GeolocService runStartedService() {
        // Robolectric records startService calls instead of running them, so the test takes the
        // intent and builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeolocService.class.getName(), started.getComponent().getClassName());
        // create, then onStartCommand with flags 0 and start id 1, as Android does on a first
        // start.
        services.add(Robolectric.buildService(GeolocService.class, started).create().startCommand(0, 1));
        service = services.get(services.size() - 1).get();
        // Runs the work the service posted while starting, such as registering its listeners.
        settle();
        return service;
    }

    private void track(String json) {
        start(true);
        page.track(json);
        runStartedService();
    }

    /** Runs the service's thread and the main looper until both are quiet. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            // The service's thread is found by the field name handlerThread; before any service
            // exists, only the main looper is drained.
            if (service != null) shadowOf(((HandlerThread) AppTests.get(service, "handlerThread")).getLooper()).idle();
            AppTests.idle();
        }
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to every registered listener.
        shadowOf(lm).simulateLocation(l);
        settle();
    }

    private List<String> listening() {
        List<String> r = new ArrayList<>();
        // Listener names come from toString, so the checks depend on them reading gpsListener,
        // networkListener and passiveListener.
        for (Object l : shadowOf(lm).getLocationUpdateListeners()) r.add(l.toString());
        return r;
    }

    private void battery(int level, int plugged) {
        // Sticky, as the system sends battery state; level is out of a scale of 100, so 3 means 3
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        settle();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void t1StartTrackingSendsEachFixToThePage() {
        track("{\"start\":true}");
        // Tracking runs as a foreground service showing the tracking notification.
        assertEquals(GeolocService.TRACKING_NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(com.lorrorio.code.android.R.string.youre_tracked), text(shadowOf(service).getLastForegroundNotification()));
        assertTrue(listening().containsAll(List.of("gpsListener", "networkListener", "passiveListener")));
        fix(48.85, 2.35);
        assertEquals(48.85f, service.latest().getLatitude(), 1e-4);
        // The fix reaches the page as JS passed to loadUrl that calls geotrack.setBestEstimate
        // with its coordinates.
        assertTrue(AppTests.lastJs(a), AppTests.lastJs(a).contains("geotrack.setBestEstimate({\"coords\":{\"latitude\":48.85,\"longitude\":2.35"));
        // Android destroys the service while it is still tracking: nothing stays registered
        services.remove(0).destroy();
        // Destroying the service unregisters every listener.
        assertEquals(List.of(), listening());
    }

    @Test
    public void t2StopTrackingStopsListeningAndFinishingStopsTheService() {
        track("{\"start\":true}");
        // track with start false stops listening and leaves the foreground, while the service
        // keeps running until the activity finishes.
        page.track("{\"start\":false}");
        settle();
        assertTrue(listening().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        a.finish();
        // Finishing the activity both asks Android to stop the service and has the service stop
        // itself.
        assertEquals(GeolocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void t3GuesstimateSendsTheLatestEstimateToAReloadedPage() {
        track("{\"start\":true}");
        fix(48.85, 2.35);
        // A reload loads the given URL; the new page then calls ready and guesstimate to get the
        // estimate the service already holds.
        page.webView("{\"url\":\"http://localhost:8080/app/\",\"reload\":true}");
        assertEquals("http://localhost:8080/app/", AppTests.lastJs(a));
        page.ready();
        page.guesstimate();
        assertTrue(AppTests.lastJs(a), AppTests.lastJs(a).contains("geotrack.setBestEstimate({\"coords\":{\"latitude\":48.85"));
    }

    @Test
    public void t4LowBatteryStopsTrackingWithItsNotification() {
        track("{\"start\":true}");
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new IntentFilter(GeolocService.STOP_TRACKING_ON_LOWBATT));
        // At 50 percent and unplugged, tracking continues; 3 percent counts as low and stops it.
        battery(50, 0);
        assertFalse(listening().isEmpty());
        battery(3, 0);
        assertEquals(List.of(GeolocService.STOP_TRACKING_ON_LOWBATT), got);
        // After the low-battery stop, the tracking config no longer asks to be started.
        assertFalse(Tracking.get().config().shouldBeStarted());
        assertTrue(listening().isEmpty());
        // The forced stop is reported under its own notification id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GeolocService.FORCED_STOP_NOTIF_ID);
        assertEquals(app.getString(com.lorrorio.code.android.R.string.low_batt_tracking), text(n));
    }

    @Test
    public void t5SettingsScreenStoresWhatBatteryAndTrackingRead() {
        start(true);
        Battery battery = Battery.get();
        // The settings screen is found through ACTION_APPLICATION_PREFERENCES, as the system would
        // open it.
        Intent i = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        // setup builds the preference screen, so findPreference returns the live items.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        ((ListPreference) s.findPreference("low_batt")).setValueIndex(3);
        ((CheckBoxPreference) s.findPreference("readonly_mode")).setChecked(true);
        // Index 3 of the low_batt list stores "0.2", which Battery reads as its threshold right
        // away.
        assertEquals("0.2", app.getSharedPreferences("SettingsActivity", 0).getString("low_batt", null));
        assertEquals(0.2f, battery.getLowBattThreshold(), 0f);
        // With readonly_mode on, a track request starts no service.
        page.track("{\"start\":true}");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void t6GrantingLocationStartsTrackingAgain() {
        start(false);
        page.track("{\"start\":true}");
        // Without permission the service still starts, but it stops itself.
        GeolocService denied = runStartedService();
        assertTrue(shadowOf(denied).isStoppedBySelf());
        shadowOf(app).grantPermissions(fine);
        // The granted result makes the activity start the service again, and the next line builds
        // that service.
        a.onRequestPermissionsResult(1234, new String[]{fine}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppTests.idle();
        runStartedService();
        assertFalse(listening().isEmpty());
    }

    @Test
    public void listenersFollowTheFlagsAndBadFixesOrParamsAreDropped() {
        // These flags leave only the GPS and passive listeners, in that order.
        track("{\"start\":true,\"flags\":65}");
        assertEquals(List.of("gpsListener", "passiveListener"), listening());
        // Neither fix is kept: one at 0.05, -0.03, and one with latitude 91, beyond the valid
        // range.
        fix(0.05, -0.03);
        fix(91, 2);
        assertNull(service.latest());
        // Malformed JSON is ignored, and the earlier start stays in effect.
        page.track("{");
        AppTests.idle();
        assertTrue(Tracking.get().config().shouldBeStarted());
    }

    @Test
    public void lowBatteryWhilePluggedCountsOnlyWhenSetSo() {
        start(true);
        Battery b = Battery.get();
        // 3 percent on USB power is not low while ignore_lowbatt_if_plugged keeps its default.
        battery(3, BatteryManager.BATTERY_PLUGGED_USB);
        assertFalse(b.isLowBatt());
        app.getSharedPreferences("SettingsActivity", 0).edit().putBoolean("ignore_lowbatt_if_plugged", false).commit();
        // With the setting turned off, the same battery state counts as low without a new
        // broadcast.
        assertTrue(b.isLowBatt());
    }
}
