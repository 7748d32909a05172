/*
 * Estimates the offset between a server clock and the device's elapsed-realtime clock from the
 * timing of completed NetworkAPI requests, and serves timestamps aligned to that server clock.
 * onResponse feeds in one request at a time and keeps the sample with the shortest round trip.
 * millis() and seconds() read that estimate unless ignoreAdjust(true) selects the raw wall clock,
 * and they fall back to System.currentTimeMillis() until a sample is accepted.
 */
package net.gartevan.android.network;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.util.logging.Logger;

import net.gartevan.android.control.Broadcasts;

public class ClockAdjuster {

    private static final Logger log = Logger.getLogger(ClockAdjuster.class.getName());

    public static final String SERVER_DELTA_CHANGED = "net.gartevan.android.SERVER_DELTA_CHANGED";
    /**
     * Tolerance of 5000 ms, used both for restamping locations and as the upper bound on an
     * acceptable round trip.
     */
    private static final long MAX_LAG = 5 * 1000;
    /**
     * Long.MAX_VALUE means no sample has been accepted yet; bestRoundTrip uses the same sentinel,
     * so the first sample under MAX_LAG always wins.
     */
    private long serverDelta = Long.MAX_VALUE;
    private long bestRoundTrip = Long.MAX_VALUE;
    /**
     * Last elapsedAtReceived seen, kept only to notice the elapsed clock restarting.
     */
    private long elapsedRealTime = Long.MIN_VALUE;
    private boolean rawTimestamp;

    /**
     * The instance is created when get() first loads this holder, and JVM class initialization
     * makes that thread-safe.
     */
    private static final class Holder {
        private final static ClockAdjuster singleton = new ClockAdjuster();
    }

    public static ClockAdjuster get() {
        return Holder.singleton;
    }

    private ClockAdjuster() {
    }

    public void enhanceTimestamp(Location location) {
        long now = millis();
        long delta = now - location.getTime();
        // The check is two-sided: a fix 6000 ms in the past or future gets now, one 4000 ms off is
        // kept.
        if (Math.abs(delta) > MAX_LAG) {
            log.fine(delta + "ms delta in location timestamp");
            location.setTime(now);
        }
    }

    public void ignoreAdjust(boolean rawTimestamp) {
        this.rawTimestamp = rawTimestamp;
    }

    public long millis() {
        if (rawTimestamp) {
            return System.currentTimeMillis();
        } else {
            return adjustedMillis();
        }
    }

    /**
     * Retourne le timestamp en secondes.
     */
    public long seconds() {
        return millis() / 1000L;
    }

    /**
     * Retourne le timestamp du serveur en se basant sur le leader clock de l'appareil.
     */
    public long adjustedMillis() {
        if (serverDelta < Long.MAX_VALUE) {
            return SystemClock.elapsedRealtime() + serverDelta;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Recuperer la difference entre l'horloge du serveur et l'horloge de l'appareil
     * (ajouter cette valeur (en millisecondes) a votre date Android pour obtenir la date du serveur)
     * @return Le delta
     */
    public long getServerDelta() {
        return adjustedMillis() - System.currentTimeMillis();
    }

    public void onResponse(long startProcessingTimestamp, long endProcessingTimestamp, NetworkAPI payload) {
        long serverElapsedReceived = payload.getRequestElapsedAtReceived();
        long serverElapsedSent = payload.getRequestElapsedAtSent();

        // A received time below the previous one means the elapsed clock restarted, so the old
        // offset and best round trip are dropped and this sample is judged fresh.
        if (serverElapsedReceived < elapsedRealTime) {
            // elapsed real time travels back in time...
            log.severe("WTF elapsed real time travels back in time");
            bestRoundTrip = Long.MAX_VALUE;
            serverDelta = Long.MAX_VALUE;
        }
        elapsedRealTime = serverElapsedReceived;

        // Example: sent 10000, received 10300, server processing 5000000 to 5000100 gives
        // roundTrip 200 and serverDelta 5000000 - 10000 - 100 = 4989900, so elapsed 10100 maps to
        // server time 5000000.
        long roundTrip = serverElapsedReceived - serverElapsedSent - (endProcessingTimestamp - startProcessingTimestamp);
        if (roundTrip < MAX_LAG && roundTrip < bestRoundTrip) {
            bestRoundTrip = roundTrip;
            long determinedElapsed = startProcessingTimestamp - serverElapsedSent - roundTrip / 2;
            serverDelta = determinedElapsed;
            log.info("Set server delta to " + getServerDelta() + ", startProcessingTimestamp=" + startProcessingTimestamp + ", atSent=" + serverElapsedSent + ", roundTrip=" + roundTrip);
            Broadcasts.send(new Intent(SERVER_DELTA_CHANGED));
        }
    }
}
