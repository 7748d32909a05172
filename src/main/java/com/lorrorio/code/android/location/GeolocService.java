/*
 * Runs as a location service that keeps one listener per location provider, ranks the gps, network
 * and unknown-provider listeners by how many entries each has in the recent trace, and keeps the
 * top one at finest updates while the others are quieted or stopped, either at once or after a
 * delay. Fixes reach onLocationChanged, either directly or through a LOC_CHANGE message. Each
 * accepted fix goes into a time-sorted trace capped at 33 entries. The newest entry becomes the
 * estimate returned by latest(), and a TRACE_UPDATED broadcast is sent when it changes. update()
 * is the one place that brings foreground state, battery and tracking config in line with listener
 * state. It does nothing unless onCreate got far enough to build the listener list.
 */
package com.lorrorio.code.android.location;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.PermissionChecker;

import com.lorrorio.code.android.location.listener.GPSLocationListener;
import com.lorrorio.code.android.location.listener.NetworkLocationListener;
import com.lorrorio.code.android.location.listener.PassiveLocationListener;
import com.lorrorio.code.android.location.listener.UnknownLocationListener;
import com.lorrorio.code.android.main.JoulService;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import net.gartevan.android.control.Battery;
import net.gartevan.android.control.Broadcasts;
import net.gartevan.android.control.Notifications;
import net.gartevan.android.control.Tracking;
import net.gartevan.android.network.ClockAdjuster;

/**
 * Geolocation master service
 *
 * Handle tracing modes, choose best available providers, optimistically listen to less precise
 * providers, update trace when LocationListener fires events.
 *
 */
public class GeolocService extends JoulService implements Comparator<CustomLocationListener> {

    private static final Logger log = Logger.getLogger(GeolocService.class .getName());

    public static final String TRACKING_EXPIRED = "net.gartevan.android.TRACKING_EXPIRED";

    public static final String STOP_TRACKING_ON_LOWBATT = "net.gartevan.android.STOP_TRACKING_ON_LOWBATT";

    public static final String TRACE_UPDATED = "net.gartevan.android.TRACE_UPDATED";
    public static final String TRACE_SAME    = "net.gartevan.android.TRACE_SAME";

    /**
     * After each successful add, the trace is trimmed to this many entries.
     */
    private static final int TRACE_SIZE = 33;
    /**
     * Created in onCreate only after the location manager and fine-location permission checks
     * pass. Readers and writers synchronize on it.
     */
    private TimeSortedSet<TrailPositionEstimate> trace;

    /**
     * The last element of the trace after the latest successful add. It is returned by latest()
     * and stays null until a fix is accepted.
     */
    private TrailPositionEstimate guesstimate;

    /**
     * Null when the system has no location service, in which case onCreate stops the service.
     */
    protected LocationManager manager;

    public static final int PARAMS_UPDATED = 101;
    public static final int LOC_CHANGE = 1001;
    public static final int TRACE_PERIOD = 1002;

    public static final int FORCED_STOP_NOTIF_ID = 9696;

    public static final int TRACKING_NOTIF_ID = 6969;
    /**
     * Non-null while the service has called startForeground. It prevents repeated startForeground
     * calls and tells onDestroy whether to call stopForeground.
     */
    private Integer foregroundNotifId = null;

    protected CustomLocationListener gps;
    protected CustomLocationListener network;
    /**
     * Kept out of the ranked list, so it is never sorted or demoted, only started and stopped
     * alongside the others.
     */
    protected CustomLocationListener passive;

    /**
     * Ranked gps, network and unknown-provider listeners. It stays null when onCreate aborts, and
     * update() and getListener check for that.
     */
    protected List<CustomLocationListener> listeners;

    protected IntentFilter batteryFilter;
    protected BroadcastReceiver batteryObserver;
    public static final int LOW_BATT_MESSAGE = 3;

    public static final int COARSER_LISTENER_MESSAGE = 6;

    public static final int LISTENER_CONSISTENCY = 16;
    public static final int STOP_LISTENER_MESSAGE = 4;

    public static final int EXPIRE_MESSAGE = 11;

    @Override
    public void onCreate() {

        log.fine("[TRACKING] create service");

        super.onCreate();

        batteryFilter = new IntentFilter("net.gartevan.battery.lowbatt");

        batteryObserver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only while tracking should run and the ignore-battery flag is off. It posts
                // LOW_BATT_MESSAGE to the handler instead of stopping here.
                if (Tracking.get().config().shouldBeStarted() && shouldSpareBattery()) {
                    messageUnique(LOW_BATT_MESSAGE);
                }
            }
        };
        // Registered before the manager and permission checks, so onDestroy still unregisters it
        // when creation aborts.
        Battery.get().register(batteryObserver, batteryFilter);

        manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (manager == null) {

            log.severe("[TRACKING] No location manager, abort mission, stop self");

            stopSelf();

            return;
        }

        // Returning here leaves listeners null, so later update() calls only log a warning.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            log.severe("[TRACKING] Missing required permissions");

            stopSelf();

            return;
        }

        trace = new TimeSortedSet<>();

        List<String> availableProviders = manager.getAllProviders();

        listeners = new ArrayList<>(availableProviders.size());

        for (String providerName : availableProviders) {

            // A provider name can come back without a provider object. It is then skipped, with no
            // listener.
            LocationProvider locationProvider = manager.getProvider(providerName);

            if (locationProvider == null) {

                continue;
            }

            log.info("[TRACKING] init listener " + providerName);

            if (LocationManager.GPS_PROVIDER.equals(providerName)) {

                gps = new GPSLocationListener(this, locationProvider);

                listeners.add(gps);
            }
            else if (LocationManager.NETWORK_PROVIDER.equals(providerName)) {

                network = new NetworkLocationListener(this, locationProvider);

                listeners.add(network);
            }
            else if (LocationManager.PASSIVE_PROVIDER.equals(providerName)) {

                // The passive listener is stored only in its field and is never added to
                // listeners.
                passive = new PassiveLocationListener(this, locationProvider);
            }
            else {

                log.warning("[TRACKING] Listening to unknown " + providerName);

                listeners.add(new UnknownLocationListener(this, locationProvider));
            }

        }

        // Schedules the first periodic tick before the service registers itself with Tracking.
        nextPeriodicTrace();

        updateServiceForController();
    }

    protected void updateServiceForController() {
        Tracking.get().setService(this);
    }

    protected void nextPeriodicTrace() {

        // Clearing the pending tick first keeps only one TRACE_PERIOD queued and pushes it a full
        // period away. Because every fix calls this, with a 30000 ms period a fix at 10 s moves
        // the next tick to 40 s.
        handler.removeMessages(TRACE_PERIOD);

        long tracePeriod = Tracking.get().config().getPeriod();

        // shouldn't happen, just in case : default period is 30sec
        if (tracePeriod == 0L) {
            tracePeriod = 30000L;
        }

        handler.sendMessageDelayed(handler.obtainMessage(TRACE_PERIOD),
                                   tracePeriod);
    }

    protected void onPeriodicTrace() {

        // fix listener state before announcing an unchanged trace
        forceConsistency();

        // The next tick is scheduled even when tracking is off, so consistency keeps being
        // checked.
        nextPeriodicTrace();

        if (Tracking.get().config().shouldBeStarted()) {
            Broadcasts.send(new Intent(TRACE_SAME));
        }
    }

    protected void forceConsistency() {

        // A full update() runs only when the observed state disagrees with the config, for example
        // when the config says started but no listener is listening.
        if (isListening() != Tracking.get().config().shouldBeStarted()) {
            update();
        }
    }

    @Override
    public void onDestroy() {

        // Cleared first so that Tracking no longer hands out this service while it is being torn
        // down.
        Tracking.get().setService(null);

        try {
            Battery.get().unregister(batteryObserver);
            batteryObserver = null;
        }
        catch (Exception e) {
            log.severe("[TRACKING] Cannot unregister battery observer : " + e.getMessage());
        }

        if (foregroundNotifId != null) {
            stopForeground(true);

            foregroundNotifId = null;
        }

        // Listeners is null when onCreate aborted. There is then nothing to stop.
        if (listeners != null) {
            stopAllListenersNow();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log.fine("[TRACKING] startCommand");

        // Each start command reconciles state. START_STICKY asks the system to recreate the
        // service if it is killed.
        update();

        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            // Both codes trigger the full reconciliation in update().
            case PARAMS_UPDATED:
            case LISTENER_CONSISTENCY:

                update();

                return true;

            case TRACE_PERIOD:

                onPeriodicTrace();

                return true;

            case LOC_CHANGE:

                onLocationChanged((Location)msg.obj);

                return true;

            case LOW_BATT_MESSAGE:

                // Tracking is told to stop, the forced-stop notification is shown, and update()
                // then reconciles listeners and foreground state before the broadcast goes out.
                Tracking.get().onStopTracking();

                forcedStopNotif();

                update();

                Broadcasts.send(new Intent(STOP_TRACKING_ON_LOWBATT));

                return true;

            case COARSER_LISTENER_MESSAGE:

                // msg.obj carries the provider name that update() attached when it posted the
                // delayed message.
                if (msg.obj != null) {

                    CustomLocationListener listener = getListener((String)msg.obj);

                    listener.coarserUpdates();
                }

                return true;

            case STOP_LISTENER_MESSAGE:

                if (msg.obj != null) {

                    CustomLocationListener listener = getListener((String)msg.obj);

                    listener.removeUpdates();
                }

                return true;

            case EXPIRE_MESSAGE:

                // Expiry is ignored when no background timeout is configured (0). The forced-stop
                // notification is shown only if the service was in foreground.
                if (Tracking.get().config().getBackgroundTimeout() != 0L) {

                    Tracking.get().onStopTracking();

                    if (foregroundNotifId != null) {
                        forcedStopNotif();
                    }

                    update();

                    Broadcasts.send(new Intent(TRACKING_EXPIRED));
                }

                return true;
        }

        return false;
    }

    protected void forcedStopNotif() {

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(FORCED_STOP_NOTIF_ID, Notifications.get().makeTrackingForcedStopNotif(this));
    }

    protected boolean canBeAForegroundService() {

        Tracking.GeolocServiceParams params = Tracking.get().config();

        // Foreground is allowed when either the foreground flag or the persistent-notification
        // flag is set.
        return params.foreground() ||
               params.flagPersistentNotif();
    }

    protected boolean shouldStartForegroundService() {

        return Tracking.get().config().shouldBeStarted();
    }

    /**
     * Synchronized so that concurrent start commands and handler messages cannot interleave
     * foreground and listener changes.
     */
    protected synchronized void update() {

        Tracking.GeolocServiceParams params = Tracking.get().config();

        if (listeners == null) {

            log.warning("[TRACKING] updating while permission denied");

            return;
        }

        if (canBeAForegroundService()) {

            if (foregroundNotifId == null) {

                Notifications notifications=  Notifications.get();

                foregroundNotifId = TRACKING_NOTIF_ID;

                // From API 34 (UPSIDE_DOWN_CAKE) the location foreground-service type is passed
                // explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(foregroundNotifId, notifications.makeTrackingOnNotif(this));
                }
                else {
                    startForeground(foregroundNotifId, notifications.makeTrackingOnNotif(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }

                log.info("[TRACKING] start foreground service with notif");
            }

            // Runs right after the start block. With foreground allowed but tracking not meant to
            // run, one call starts foreground and then immediately stops it.
            if (! shouldStartForegroundService()) {

                foregroundNotifId = null;

                stopForeground(true);

                log.info("[TRACKING] stop foreground service");
            }
        }
        else {

            // stopForeground is called whenever foreground is not allowed, even if the service
            // never entered foreground.
            foregroundNotifId = null;

            stopForeground(true);
        }

        if (! params.shouldBeStarted()) {

            log.info("[TRACKING] should stop listening");

            stopAllListenersNow();

            return;
        }

        // Low battery wins over the config, and Tracking is also told that tracking stopped.
        if (shouldSpareBattery()) {

            log.warning("[TRACKING] Battery low, ignoring call to enforceListenerConsistency");

            Tracking.get().onStopTracking();

            stopAllListenersNow();

            return;
        }

        log.fine("[TRACKING] update tracking mode with flags: " + params.accuracyFlagToString());

        if (params.flagAllListenersFine()) {

            // Pending demotion messages are dropped first, so that a delayed one cannot later
            // quiet a listener this loop raises to finest.
            messageNuke(COARSER_LISTENER_MESSAGE);

            messageNuke(STOP_LISTENER_MESSAGE);

            for (CustomLocationListener listener : listeners) {
                listener.requestFinestUpdates();
            }
        }
        else if (! listeners.isEmpty()) {

            log.fine("[TRACKING] pick the best available");

            // Sorting with this service's compare puts the listener with the most trace entries
            // first. For example, 20 gps entries against 5 network entries puts gps first.
            // Collections.sort is stable, so ties keep their previous order.
            Collections.sort(listeners,
                             this);

            Iterator<CustomLocationListener> it = listeners.iterator();

            CustomLocationListener listener = it.next();

            log.fine("### " + listener.providerName + ": " + listener.grade());

            // Only the top-ranked listener is guaranteed finest updates in this mode.
            listener.requestFinestUpdates();

            while (it.hasNext()) {

                CustomLocationListener nextListener = it.next();

                log.fine("### ### " + nextListener.providerName + ": " + nextListener.grade());

                // Lower-ranked listeners are touched only if they are currently listening. Stopped
                // ones stay stopped.
                if (nextListener.isListening()) {

                    // In inertial mode the demotion is posted with the listener's own inertia
                    // delay instead of being applied now. The log line is written only when the
                    // helper reports that it scheduled the message.
                    if (params.flagInertial()) {

                        if (params.flagGradual()) {

                            if (messageDelayedUniqueWhatAndObj(COARSER_LISTENER_MESSAGE,
                                                               nextListener.providerName,
                                                               nextListener.getInertiaDelay())) {

                                log.info("[TRACKING] Quieter " + nextListener.providerName + " in " + nextListener.getInertiaDelay() + " ms");
                            }
                        }
                        else {

                            if (messageDelayedUniqueWhatAndObj(STOP_LISTENER_MESSAGE,
                                                               nextListener.providerName,
                                                               nextListener.getInertiaDelay())) {

                                log.info("[TRACKING] Stop " + nextListener.providerName + " in " + nextListener.getInertiaDelay() + " ms");
                            }
                        }
                    }
                    else if (params.flagGradual()) {

                        nextListener.coarserUpdates();
                    }
                    else {

                        nextListener.removeUpdates();
                    }
                }
            }
        }

        // The passive listener is raised to finest on every update that reaches this point.
        if (passive != null) {
            passive.requestFinestUpdates();
        }
    }

    public ArrayDeque<TrailPositionEstimate> trace(long since) {

        // Entries with timestamp >= since are copied under the trace lock, in the set's iteration
        // order, into a new deque. since = 0 returns every entry.
        ArrayDeque<TrailPositionEstimate> list = new ArrayDeque<>();

        synchronized (trace) {
            for (TrailPositionEstimate location : trace) {
                if (location.getTimestamp() >= since) {
                    list.add(location);
                }
            }
        }

        return list;
    }

    public TrailPositionEstimate latest() {

        return guesstimate;
    }

    public CustomLocationListener getListener(String providerName) {

        if (listeners == null) {

            log.severe("Cannot retrieve provider " + providerName + " because none are registered");

            return null;
        }

        // The ranked list is searched first and the passive listener after it. Null means no
        // listener has that provider name.
        for (CustomLocationListener listener : listeners) {

            if (listener.providerName.equals(providerName)) {

                return listener;
            }
        }

        if (passive != null && passive.providerName.equals(providerName)) {

            return passive;
        }

        return null;
    }

    public void onLocationChanged(Location newLoc) {

        // Absolute values let one test cover both hemispheres. (0.05, -0.03) is rejected as near
        // (0,0), while (0.05, 2.0) passes because only one coordinate is near zero.
        double lat = Math.abs(newLoc.getLatitude());
        double lng = Math.abs(newLoc.getLongitude());

        // reject positions around (0,0) and out of range coordinates
        if (lat < 0.1 && lng < 0.1 ||
            lat > 90 ||
            lng > 180) {
            log.severe("[TRACKING] Trivially rejecting update " + newLoc);
            return;
        }

        // The timestamp is adjusted before the position is built, so the trace and ordering use
        // the corrected time.
        ClockAdjuster.get().enhanceTimestamp(newLoc);

        // Coordinates are narrowed to float. Accuracy stays null when the fix has none.
        TrailPositionEstimate pos = new TrailPositionEstimate((float)newLoc.getLatitude(),
                                                              (float)newLoc.getLongitude(),
                                                              (newLoc.hasAccuracy() ? Float.valueOf(newLoc.getAccuracy()) : null),
                                                              newLoc.getTime());

        if (newLoc.hasBearing()) {

            pos.getCoordinates().setHeading(newLoc.getBearing());
        }

        if (newLoc.hasSpeed()) {

            pos.getCoordinates().setSpeed(newLoc.getSpeed());
        }

        pos.setProvider(newLoc.getProvider()).setType(TrailPositionEstimate.TYPE_RAW);

        Battery battery = Battery.get();

        if (battery.isReady()) {

            pos.setBatteryInformations(battery.getBatteryPercent(),
                                       battery.getStatus(),
                                       battery.getPlugged(),
                                       battery.getTemperature());
        }

        // Fixes from providers with no listener are dropped here, after the position has already
        // been built.
        if (getListener(newLoc.getProvider()) == null) {

            log.severe("[TRACKING] Super ninja " + newLoc);

            return;
        }

        boolean traceHasChanged = false;
        boolean traceHasUpdated = false;

        synchronized (trace) {

            // When add reports no change, neither the estimate nor the working counts change.
            traceHasUpdated = trace.add(pos);

            if (traceHasUpdated) {

                TrailPositionEstimate newGeostimate = trace.getLastUnsafe();

                // This is a reference comparison. An older fix that lands in the middle of the
                // trace updates it but leaves the newest entry the same, so no TRACE_UPDATED is
                // sent.
                traceHasChanged = (newGeostimate != guesstimate);

                guesstimate = newGeostimate;

                // Trimming happens after the newest entry is read, so the estimate comes from the
                // untrimmed trace.
                trace.trimToSize(TRACE_SIZE);
            }
        }

        if (traceHasUpdated) {

            // Recounts per-provider entries so the next sort in update() reflects this fix.
            countWorking();
        }

        if (traceHasChanged) {

            Intent intent = new Intent(TRACE_UPDATED);

            // Extra "t" carries the timestamp of the new estimate.
            intent.putExtra("t",
                            guesstimate.getTimestamp());

            Broadcasts.send(intent);
        }

        // Any fix that passes the provider check, even one the trace rejected, postpones the
        // periodic tick by a full period.
        nextPeriodicTrace();
    }

    protected boolean shouldSpareBattery() {

        // Low battery counts only when the ignore-battery flag is off.
        return Battery.get().isLowBatt() &&
               ! Tracking.get().config().flagIgnoreBatt();
    }

    public boolean isListening() {

        // A listening passive listener alone is enough to report true.
        if (passive != null && passive.isListening()) {

            return true;
        }

        synchronized (listeners) {

            if (listeners == null) {

                return false;
            }

            for (CustomLocationListener listener : listeners) {
                if (listener.isListening()) return true;
            }
        }

        return false;
    }

    /**
     * Stops the ranked listeners and then the passive one, without posting any delayed messages.
     */
    public void stopAllListenersNow() {

        log.fine("[TRACKING] stop all!");

        synchronized (listeners) {

            if (listeners != null) {

                for (CustomLocationListener listener : listeners) {

                    listener.removeUpdates();
                }
            }
        }

        if (passive != null) {

            passive.removeUpdates();
        }
    }

    public boolean removeUpdates(CustomLocationListener listener) {

        // Returns false when there is no manager or when removal throws. The error is logged, not
        // rethrown.
        if (manager != null) {

            try {
                manager.removeUpdates(listener);
            }
            catch (Exception e) {

                log.severe("[TRACKING] Cannot remove updates from provider " + listener.providerName + ": " + e.getMessage());

                return false;
            }

            return true;
        }

        log.warning("[TRACKING] Cannot remove updates from provider " + listener.providerName);

        return false;
    }

    public boolean requestLocationUpdates(long minTime,
                                          float minDistance,
                                          CustomLocationListener listener) throws NullException {

        log.fine("[TRACKING] " + listener.providerName + " requests " + minTime + "," + minDistance);

        if (manager != null) {

            try {

                // The registration is made before the enabled check. A disabled provider stays
                // registered, and the method then returns false.
                manager.requestLocationUpdates(listener.providerName,
                                               minTime,
                                               minDistance,
                                               listener);

                if (manager.isProviderEnabled(listener.providerName)) {

                    return true;
                }
            }
            catch (SecurityException se) {

                log.severe("[TRACKING] Cannot requestLocationUpdates from provider " + listener.providerName + ": " + se.getMessage());

                // Both a SecurityException and a missing manager are reported to the caller as
                // NullException.
                throw new NullException();
            }

            return false;
        }

        log.warning("[TRACKING] Cannot requestLocationUpdates from provider " + listener.providerName);

        throw new NullException();
    }

    /**
     * For each listener, counts the trace entries whose provider name matches. The trace holds at
     * most 33 entries, so the work stays small.
     */
    protected void countWorking() {

        synchronized (listeners) {

            for (CustomLocationListener listener : listeners) {
                listener.workingCount = 0;

                for (TrailPositionEstimate location : trace) {
                    if (location.getProvider().equals(listener.providerName)) {
                        listener.workingCount++;
                    }
                }
            }
        }
    }

    @Override
    public int compare(CustomLocationListener o1, CustomLocationListener o2) {

        // Subtracting o1's count from o2's orders listeners by descending workingCount.
        return o2.workingCount - o1.workingCount;
    }
}
