/*
 * Records one application event as a short code in `what` plus a timestamp in `t`, exposed through
 * TimestampedData. The code constants are grouped by numeric range; both fields are public and
 * mutable, and lazyTimestamp changes `t` in place.
 */
package net.gartevan.android.tracking;

import com.lorrorio.code.lib.base.TimestampedData;

public class ApplicationEvent implements TimestampedData {
    
    public static final short NETWORK_ERROR= 100;
    public static final short ANDROID_APPLICATION_CRASH= 1000;
    public static final short FORCE_QUITTING_ANDROID_ACTIVITY= 1001;
    
    public static final short GPS_AVAILABLE= 220;
    public static final short GPS_UNAVAILABLE= 221;
    public static final short BATTERY_PLUG= 222;
    public static final short BATTERY_UNPLUG= 223;
    
    public static final short TRACKING_START= 200;
    public static final short TRACKING_STOP= 201;
    public static final short TRACKING_STOP_ON_LOWBATT= 202;
    
    public static final short USER_CHOOSING_VEHICLE= 250;
    public static final short USER_CHOOSING_BLOCK= 251;
    
    public static final short USER_STOP= 300;
    public static final short USER_AUTO= 301;
    public static final short USER_DEADHEAD= 302;
    public static final short USER_SELECTING_LINE= 303;
    public static final short USER_RESTRICTED_LINE= 304;
    public static final short USER_SELECTING_TRIP= 305;
    public static final short USER_SELECTED_TRIP= 306;
    public static final short USER_READONLY= 307;
    public static final short USER_STOP_READONLY= 308;
    
    public static final short USER_SUBMIT_COUNT= 320;
    
    public static final short USER_SETTINGS= 350;
    public static final short USER_EDIT_DRIVER= 351;
    
    public static final short JS_BOOT= 309;
    public static final short JS_BOOT_TIMEOUT= 310;
    
    public static final short RESUME_WEBVIEW_ACTIVITY= 401;
    public static final short PAUSE_WEBVIEW_ACTIVITY= 400;
    
    /**
     * Holds one of the code constants above; the constructor does not check that it does.
     */
    public short what;
    public long t;
    
    /**
     * Stores both arguments as given, with no validation.
     */
    public ApplicationEvent(final short what, final long timestamp) {
        this.what= what;
        this.t= timestamp;
    }

    @Override
    public long getTimestamp() {
        return t;
    }

    /**
     * Replaces t only when the new value differs by more than 1000; e.g. t=5000 keeps 5000 for
     * 5800 (gap 800) but takes 6200 (gap 1200). Returns this so calls can be chained.
     */
    public ApplicationEvent lazyTimestamp(long timestamp) {
        if (Math.abs(this.t - timestamp) > 1000) {
            this.t = timestamp;
        }
        return this;
    }

    @Override
    public String toString() {
        return "VehicleEvent [what=" + what + ", t=" + t + "]";
    }
    

}
