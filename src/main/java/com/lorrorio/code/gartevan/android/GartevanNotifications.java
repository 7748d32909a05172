/*
 * Builds the two tracking notifications the Notifications base asks for, one while tracking runs
 * and one when low battery stops it. Both go through make, which varies only the message and the
 * icon and titles each one with the app name.
 */
package com.lorrorio.code.gartevan.android;

import android.app.Notification;
import android.content.Context;

import net.gartevan.android.control.Notifications;

/**
 * The app's notifications, set in GartevanPublicApplication; a tap opens GartevanPublicActivity.
 */
public class GartevanNotifications extends Notifications {

    @Override
    public Notification makeTrackingOnNotif(Context context) {
        return make(context, com.lorrorio.code.android.R.string.youre_tracked, com.lorrorio.code.android.R.drawable.ic_geoloc);
    }

    @Override
    public Notification makeTrackingForcedStopNotif(Context context) {
        return make(context, com.lorrorio.code.android.R.string.low_batt_tracking, com.lorrorio.code.android.R.drawable.ic_alert);
    }

    private Notification make(Context context, int text, int icon) {
        // Strings are read from context on every call, so each notification uses the resources
        // context has at that moment.
        return new Builder(context, GartevanPublicActivity.class)
                .setTitle(context.getString(R.string.app_name))
                .setText(context.getString(text))
                .setIcon(icon)
                .build();
    }
}
