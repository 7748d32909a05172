/*
 * Decides whether a location service of a caller-supplied class should run and holds the
 * parameters it reads. One controller is created by init and fetched by get. lazy merges incoming
 * parameters and may flip the start flag through shouldBeStarted, which checks a read-only
 * preference and broadcasts the change. It then either starts the service class, plain or
 * foreground depending on Android level and flags, or messages an already attached service. The
 * running instance is attached and detached through setService, which broadcasts acquisition and
 * release and can restart the service in foreground mode.
 */
package net.gartevan.android.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.lorrorio.code.android.location.GeolocService;
import com.lorrorio.code.lib.json.JsonSpawn;

import java.util.logging.Logger;

public class Tracking {

    /**
     * STARTED and STOPPED are broadcast when shouldBeStarted changes the start flag;
     * CONTROL_ACQUIRED and CONTROL_RELEASED are broadcast when setService attaches or detaches a
     * service.
     */
    public static final String TRACKING_STARTED = "net.gartevan.android.TRACKING_STARTED";
    public static final String TRACKING_STOPPED = "net.gartevan.android.TRACKING_STOPPED";
    public static final String TRACKING_CONTROL_ACQUIRED = "net.gartevan.android.TRACKING_CONTROL_ACQUIRED";
    public static final String TRACKING_CONTROL_RELEASED = "net.gartevan.android.TRACKING_CONTROL_RELEASED";

    /**
     * Replaces any earlier controller, dropping its parameters and attached service. The class
     * given here is the component that lazy starts and quit stops, so init must run before get.
     */
    public static Tracking init(Class<? extends GeolocService> serviceClass) {
        return singleton = new Tracking(serviceClass);
    }

    public static Tracking get() {
        // Throws instead of building a controller, because the service class is known only to
        // init.
        if (singleton == null) throw new RuntimeException("Tracking controller need to be init first");
        return singleton;
    }

    /**
     * Non-null fields of params are merged into the held config; activity serves only as the
     * context for persisting lowBatt. params.start goes through shouldBeStarted, so the read-only
     * check and broadcasts apply. A null params simply re-evaluates the current flag.
     */
    public void lazy(final GeolocServiceParams params, Activity activity) {

        if (params != null) {
            geolocParams.update(params, activity);

            if (params.start != null) {
                shouldBeStarted(params.start);
            }
        }

        final Context ctx = Ctx.get().applicationContext();

        // Below Android O a plain start is always used. From O on, a foreground start is chosen
        // whenever foreground or persistent-notification is set. With the defaults,
        // FLAG_PERSISTENT_NOTIF is on, so O and later take the foreground branch.
        if (geolocParams.shouldBeStarted()) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.O) {
                log.fine("[TRACKING] Start silent geoloc service for old android version " + sdk);
                ctx.startService(new Intent(ctx, serviceClass));
            } else if (!geolocParams.foreground() && !geolocParams.flagPersistentNotif()) {
                log.fine("[TRACKING] silent geoloc service for recent android version " + sdk);
                ctx.startService(new Intent(ctx, serviceClass));
            } else {
                log.fine("[TRACKING] Start foreground geoloc service for recent android version " + sdk);
                ctx.startForegroundService(new Intent(ctx, serviceClass));
            }

        } else {

            // Nothing is stopped here; an attached service is only told its parameters changed, so
            // it can see that start is now false.
            if (geolocService != null) {
                startStopImpl();
            }

        }

    }

    public boolean syncCurrentService() {
        // Returns whether a service was attached and therefore notified.
        if (geolocService != null) {
            startStopImpl();
            return true;
        }
        return false;
    }

    public void lazy(boolean started) {
        // The flag is set first so that lazy(null, null) acts on the new value.
        shouldBeStarted(started);
        lazy(null, null);
    }

    public boolean lazy() {
        // True means some instance has registered through setService, not that this call just
        // started one.
        lazy(null, null);
        return geolocService != null;
    }

    public void onStopTracking() {
        // Only clears the flag and broadcasts STOPPED; no message reaches the service from here.
        shouldBeStarted(false);
    }

    /* actual service is running */
    public GeolocService service() {
        return geolocService;
    }

    public void quit() {
        // Writing start directly skips the STOPPED broadcast that shouldBeStarted would send. The
        // service is then stopped both through the context and with stopSelf, and finally messaged
        // so it reads start as false. With nothing attached, the method only logs.
        if (geolocParams.shouldBeStarted()) geolocParams.start = false;
        if (geolocService == null) {
            log.severe("Quitting no service");
            return;
        }
        final Context ctx = Ctx.get().applicationContext();
        ctx.stopService(new Intent(ctx, serviceClass));
        geolocService.stopSelf();
        startStopImpl();
    }

    public void setService(GeolocService service) {
        // Same instance twice only logs. A first attachment sends a listener-consistency message,
        // then ACQUIRED. A null detaches after broadcasting RELEASED. A second distinct instance
        // while one is attached stops both and keeps the old reference.
        if (geolocService == service) {
            log.warning("Double setting geoloc service to " + service);

        } else if (geolocService == null) {
            geolocService = service;
            updateImpl();
            Broadcasts.send(new Intent(TRACKING_CONTROL_ACQUIRED));

        } else if (service == null) {
            Broadcasts.send(new Intent(TRACKING_CONTROL_RELEASED));
            geolocService = null;
            // lazy() starts the service again only if start is still true, so with foreground mode
            // an ended service is brought back while tracking is wanted.
            if (geolocParams.foreground()) lazy();

        } else {
            log.severe("Multiple instances of geoloc service: panic");
            geolocService.stopSelf();
            service.stopSelf();
        }
    }

    public GeolocServiceParams config() {
        return geolocParams;
    }

    private void shouldBeStarted(boolean should) {
        // Does nothing when the desired state already holds, so repeated calls broadcast nothing.
        // A start is refused while the readonly_mode preference is true; start then stays
        // unchanged and no broadcast is sent.
        if (should != geolocParams.shouldBeStarted()) {

            if (should) {
                if (Ctx.get().applicationContext().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).getBoolean("readonly_mode", false)) {
                    log.info("Ignore start tracking because of settings readonly_mode");
                    return;
                } else {
                    // On O and later, foreground mode forces persistent-notification on, which
                    // lazy then reads to choose a foreground start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && geolocParams.foreground() && !geolocParams.flagPersistentNotif()) {
                        log.info("Forcing foreground notif because of Android version");
                        geolocParams.flagPersistentNotif(true);
                    }
                    Broadcasts.send(new Intent(TRACKING_STARTED));
                }
            } else {
                Broadcasts.send(new Intent(TRACKING_STOPPED));
            }

            // Assigned last, so the read-only early return leaves the flag untouched.
            geolocParams.start = should;
        }
    }

    private void startStopImpl() {
        // Sent whenever the start flag or other parameters may have changed.
        geolocService.message(GeolocService.PARAMS_UPDATED);
    }

    private void updateImpl() {
        // Sent once, when a service instance is first attached.
        geolocService.message(GeolocService.LISTENER_CONSISTENCY);
    }

    private static Tracking singleton;
    private static final Logger log = Logger.getLogger(Tracking.class.getName());

    /**
     * volatile so a service attached or detached by setService is seen by readers on other
     * threads.
     */
    private volatile GeolocService geolocService;
    /**
     * Defaults: not started, passive plus all-listeners-fine plus persistent-notif flags, 5
     * minimum distance, 3000 send and keep-alive delays.
     */
    private final GeolocServiceParams geolocParams = new GeolocServiceParams().resetToDefault();
    private final Class<? extends GeolocService> serviceClass;

    private Tracking(Class<? extends GeolocService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /* util */

    public int readLocationMode(Context context) {
        // From O on, the mode is inferred from enabled providers: gps plus network gives
        // HIGH_ACCURACY, gps alone SENSORS_ONLY, network alone BATTERY_SAVING, and neither stays
        // OFF. Earlier versions read the secure setting, returning -1 if it is missing.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled) {
                if (networkEnabled) {
                    locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                } else {
                    locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                }
            } else if (networkEnabled) {
                locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            }
        } else {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException ignored) {
                locationMode = -1;
            }
        }
        return locationMode;
    }

    /**
     * Fields are nullable so that an incoming instance can carry only the values to change; update
     * copies just the non-null ones, and the getters substitute defaults for null.
     */
    public static class GeolocServiceParams implements JsonSpawn {

        /**
         * Single-bit masks OR-ed into flags; each flag accessor and setter works on one bit.
         */
        public static final int FLAG_PASSIVE = 1;
        public static final int FLAG_ALL_LISTENERS_FINE = 1 << 1;
        public static final int FLAG_IGNORE_BATT = 1 << 2;
        public static final int FLAG_INERTIA = 1 << 3;
        public static final int FLAG_GRADUAL = 1 << 4;
        public static final int FLAG_PERSISTENT_NOTIF = 1 << 6;

        Float listenerAccuracy;
        Long listenerPeriod;

        /**
         * Null means the instance carries no start decision, so lazy leaves the running state
         * alone.
         */
        Boolean start;

        GeolocServiceParams() {
        }

        GeolocServiceParams resetToDefault() {
            start = false;
            backgroundTimeout = 0L;
            flags = FLAG_PASSIVE | FLAG_ALL_LISTENERS_FINE | FLAG_PERSISTENT_NOTIF;
            listenerAccuracy = 0f;
            listenerPeriod = 0L;
            setMinDistanceToSend(5f);
            setSendDelay(3000L);
            setKeepAliveDelay(3000L);
            return this;
        }

        @Override
        public boolean isValid() {
            // Invalid only when start is null and hasConfig finds no field set; period is not
            // checked by hasConfig.
            return hasConfig() || !isConfig();
        }

        boolean isConfig() {
            return start == null;
        }

        boolean hasConfig() {
            return backgroundTimeout != null
                    || flags != null
                    || keepAliveDelay != null
                    || listenerAccuracy != null
                    || listenerPeriod != null
                    || lowBatt != null
                    || minDelayBeforeSend != null
                    || minDistanceBeforeSend != null
                    || foreground != null
                    ;
        }

        /**
         * flags are replaced whole, not merged bitwise. start and period are not copied here; lazy
         * applies start separately.
         */
        GeolocServiceParams update(GeolocServiceParams otherParams, Context context) {
            if (otherParams.flags != null) {
                this.flags = otherParams.flags;
            }
            if (otherParams.backgroundTimeout != null) {
                setBackgroundTimeout(otherParams.backgroundTimeout);
            }
            if (otherParams.keepAliveDelay != null) {
                setKeepAliveDelay(otherParams.keepAliveDelay);
            }
            if (otherParams.listenerPeriod != null) {
                setListenerPeriod(otherParams.listenerPeriod);
            }
            if (otherParams.listenerAccuracy != null) {
                setListenerAccuracy(otherParams.listenerAccuracy);
            }
            if (otherParams.minDelayBeforeSend != null) {
                setSendDelay(otherParams.minDelayBeforeSend);
            }
            if (otherParams.minDistanceBeforeSend != null) {
                setMinDistanceToSend(otherParams.minDistanceBeforeSend);
            }
            if (otherParams.lowBatt != null) {
                setLowBatt(otherParams.lowBatt, context);
            }
            if (otherParams.foreground != null) this.foreground = otherParams.foreground;
            return this;
        }

        GeolocServiceParams setLowBatt(float value, Context ctx) {
            // Only values strictly between 0 and 1 are kept. For example, 0.2 is stored and
            // written as the string "0.2" under low_batt, while 0 or 1 is silently ignored.
            if (value > 0f && value < 1f) {
                lowBatt = value;
                // Persisting is skipped when no context is given, such as when lazy receives a
                // null activity.
                if (ctx != null) {
                    SharedPreferences prefs = ctx.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("low_batt", lowBatt.toString());
                    e.commit();
                }
            }
            return this;
        }

        public long getPeriod() {
            // Without an explicit period, the smaller of the keep-alive and send delays is used.
            // For example, keep-alive 10000 and send 3000 give 3000.
            return period == null ? Math.min(getKeepAliveDelay(), getSendDelay()) : period;
        }

        Float lowBatt;

        Long minDelayBeforeSend;
        Float minDistanceBeforeSend;

        Integer flags;

        Long keepAliveDelay;

        Long backgroundTimeout;

        Long period;

        Boolean foreground;

        public String accuracyFlagToString() {
            // Each set flag appends its name and a comma; persistent-notif is never listed. The
            // defaults give "PASSIVE,ALL_LISTENERS_FINE,".
            String r = "";
            if (accuracyMode(FLAG_PASSIVE)) {
                r = r.concat("PASSIVE,");
            }
            if (accuracyMode(FLAG_ALL_LISTENERS_FINE)) {
                r = r.concat("ALL_LISTENERS_FINE,");
            }
            if (accuracyMode(FLAG_IGNORE_BATT)) {
                r = r.concat("FOREGROUND_IGNORE_BATT,");
            }
            if (accuracyMode(FLAG_INERTIA)) {
                r = r.concat("INERTIA,");
            }
            if (accuracyMode(FLAG_GRADUAL)) {
                r = r.concat("GRADUAL,");
            }
            return r;
        }

        boolean accuracyMode(int mask) {
            // True only if every bit of mask is set; flags must be non-null because it is unboxed
            // here.
            return (this.flags & mask) == mask;
        }

        public Long getBackgroundTimeout() {
            Long timeout = backgroundTimeout;
            // A missing timeout is reported as 0 with a warning.
            if (timeout == null) {
                timeout = 0L;
                log.warning("[TRACKING] defaulting background timeout");
            }
            return timeout;
        }

        void setBackgroundTimeout(Long backgroundTimeout) {
            this.backgroundTimeout = backgroundTimeout;
            log.info("[TRACKING] configure backgroundTimeout " + backgroundTimeout);
        }

        void setMinDistanceToSend(float distance) {
            minDistanceBeforeSend = distance;
        }

        void setListenerAccuracy(Float listenerAccuracy) {
            this.listenerAccuracy = listenerAccuracy;
        }


        void setListenerPeriod(long listenerPeriod) {
            this.listenerPeriod = listenerPeriod;
        }

        /** Default should not be started */
        public boolean shouldBeStarted() {
            // A missing start value counts as not started.
            Boolean shouldBeStarted = start;
            if (shouldBeStarted == null) {
                shouldBeStarted = false;
                log.warning("[TRACKING] defaulting to not started");
            }
            return shouldBeStarted;
        }

        public Float getMinDistanceBeforeSend() {
            return minDistanceBeforeSend;
        }

        public Long getMinDelayBeforeSend() {
            return minDelayBeforeSend;
        }

        public boolean flagAllListenersFine() {
            return accuracyMode(FLAG_ALL_LISTENERS_FINE);
        }

        public boolean flagInertial() {
            return accuracyMode(FLAG_INERTIA);
        }

        public boolean flagGradual() {
            return accuracyMode(FLAG_GRADUAL);
        }

        public boolean flagPassive() {
            return accuracyMode(FLAG_PASSIVE);
        }

        public boolean flagIgnoreBatt() {
            return accuracyMode(FLAG_IGNORE_BATT);
        }

        public boolean flagPersistentNotif() {
            return accuracyMode(FLAG_PERSISTENT_NOTIF);
        }


        /**
         * Still called by Tracking.shouldBeStarted to force the notification on for Android O and
         * later.
         */
        @Deprecated
        public GeolocServiceParams flagPersistentNotif(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_PERSISTENT_NOTIF;
            else this.flags = this.flags & ~FLAG_PERSISTENT_NOTIF;

            return this;
        }

        GeolocServiceParams flagAllListenersFine(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_ALL_LISTENERS_FINE;
            else this.flags = this.flags & ~FLAG_ALL_LISTENERS_FINE;

            return this;
        }

        GeolocServiceParams flagInertial(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_INERTIA;
            else this.flags = this.flags & ~FLAG_INERTIA;

            return this;
        }

        GeolocServiceParams flagGradual(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_GRADUAL;
            else this.flags = this.flags & ~FLAG_GRADUAL;

            return this;
        }

        GeolocServiceParams flagPassive(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_PASSIVE;
            else this.flags = this.flags & ~FLAG_PASSIVE;

            return this;
        }

        GeolocServiceParams flagIgnoreBatt(boolean flag) {

            if (flag) this.flags = this.flags | FLAG_IGNORE_BATT;
            else this.flags = this.flags & ~FLAG_IGNORE_BATT;

            return this;
        }

        public GeolocServiceParams setForeground(boolean foreground) {
            this.foreground = foreground;
            return this;
        }

        public long getKeepAliveDelay() {
            Long keepAliveDelay = this.keepAliveDelay;
            // Falls back to the send delay, then to 0, so getPeriod always has a number to
            // compare.
            if (keepAliveDelay == null) {
                log.warning("[TRACKING] defaulting keep alive delay");
                keepAliveDelay = minDelayBeforeSend != null ? minDelayBeforeSend : 0L;
            }
            return keepAliveDelay;
        }

        void setKeepAliveDelay(Long keepAliveDelay) {
            this.keepAliveDelay = keepAliveDelay;
        }

        public long getSendDelay() {
            Long minDelayBeforeSend = this.minDelayBeforeSend;
            if (minDelayBeforeSend == null) {
                minDelayBeforeSend = 0L;
                log.warning("[TRACKING] defaulting min delay before sending");
            }
            return minDelayBeforeSend;
        }

        public boolean foreground() {
            // An unset foreground counts as false.
            if (this.foreground == null) {
                return false;
            }
            return this.foreground;
        }

        void setSendDelay(Long minDelayBeforeSend) {
            this.minDelayBeforeSend = minDelayBeforeSend;
        }

        @Override
        public String toString() {
            // Lists only non-null fields, and shows flags by name through accuracyFlagToString.
            StringBuilder sb = new StringBuilder("GeolocServiceParams{");
            if (listenerAccuracy != null) sb.append(" listenerAccuracy=").append(listenerAccuracy);
            if (listenerPeriod != null) sb.append(" listenerPeriod=").append(listenerPeriod);
            if (start != null) sb.append(" start=").append(start);
            if (flags != null) sb.append(" flags=").append(accuracyFlagToString());
            if (lowBatt != null) sb.append(" lowBatt=").append(lowBatt);
            if (keepAliveDelay != null) sb.append(" keepAliveDelay=").append(keepAliveDelay);
            if (backgroundTimeout != null)
                sb.append(" backgroundTimeout=").append(backgroundTimeout);
            if (minDistanceBeforeSend != null)
                sb.append(" minDistanceBeforeSend=").append(minDistanceBeforeSend);
            if (minDelayBeforeSend != null)
                sb.append(" minDelayBeforeSend=").append(minDelayBeforeSend);
            if (period != null) sb.append(" period=").append(period);
            if (foreground != null) sb.append(" foreground=").append(foreground);
            return sb.append("}").toString();
        }
    }
}
