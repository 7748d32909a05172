/*
 * Boots ApplicationConfig from resources, registers GartevanNotifications and creates a Hookz for
 * the app's lifetime, which is released and cleared in onTerminate.
 */
package com.lorrorio.code.gartevan.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import control.Hookz;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Notifications;

public class GartevanPublicApplication extends Application {

    /**
     * Checked by the activity's onSetup, whose permission result handler acts only on fine
     * location.
     */
    public static final String[] REQUESTED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Hookz hookz;

    @Override
    public void onCreate() {
        final Context appContext = getApplicationContext();
        ApplicationConfig.boot(
                appContext.getString(R.string.pollModuleHostname)
                        + appContext.getString(R.string.webappUrlPath), " Gartevan/", this);

        Notifications.set(new GartevanNotifications());

        hookz = new Hookz(this);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        hookz.release();
        hookz = null;
        super.onTerminate();
    }
}
