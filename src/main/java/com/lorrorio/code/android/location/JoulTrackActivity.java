/*
 * Web-view activity base that exposes the track bridge to page scripts as "joulnative" and listens
 * for TRACE_UPDATED broadcasts. On each broadcast it pushes the service's latest estimate to the
 * page through geotrack.setBestEstimate. The page can ask for the same push through
 * GUESSTIMATE_MSG, and finishing the activity ends tracking. The fine-location permission state is
 * captured once in onSetup.
 */
package com.lorrorio.code.android.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.lorrorio.code.android.location.bridge.JoulnativeTrackBridge;
import com.lorrorio.code.android.web.JSCallBuffer;
import com.lorrorio.code.android.web.JoulWebViewActivity;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.util.logging.Logger;

import net.gartevan.android.control.Tracking;

public abstract class JoulTrackActivity extends JoulWebViewActivity {

    private static final Logger log = Logger.getLogger(JoulTrackActivity.class .getName());

    protected boolean accessFineLocationPermissionFlag;

    public static final int GUESSTIMATE_MSG = 200;

    @Override
    protected void onSetup(Bundle savedInstanceState) {

        // Before Android M there are no runtime permissions, so the flag is set to true.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            this.accessFineLocationPermissionFlag = true;
        }
        else {

            // Read once at setup. A grant made later is not reflected until onSetup runs again.
            this.accessFineLocationPermissionFlag = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void configureJs() {

        if (mWeb != null) {

            mWeb.addJavascriptInterface(
                    new JoulnativeTrackBridge(mWeb, this),
                    "joulnative");
        }
        else {

            log.severe("Init of track js interface failed");
        }
    }

    @Override
    protected void registerActions() {

        super.registerActions();

        // Adds TRACE_UPDATED to the actions that reach onReceive.
        registerAction(GeolocService.TRACE_UPDATED);
    }

    @Override
    protected boolean onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        if (mWeb != null) {

            if (GeolocService.TRACE_UPDATED.equals(intent.getAction())) {

                // The service can be absent, for example after onDestroy cleared its registration.
                GeolocService locationService = Tracking.get().service();

                if (locationService == null) {
                    log.severe("### trace updated but no geolocService");
                }
                else {

                    TrailPositionEstimate geostimate = locationService.latest();

                    if (geostimate != null) {

                        // The estimate is decompressed and serialized with Gson, then passed as
                        // the argument of a script call keyed by POSITION_ESTIMATE.
                        mWeb.uniqueJsCall(
                                JSCallBuffer.KEY.POSITION_ESTIMATE,
                                "geotrack.setBestEstimate(" +
                                GsonWrapper.gson().toJson(geostimate.decompress()) +
                                ")");
                    }
                    else {
                        log.severe("### trace updated but no guesstimate");
                    }
                }

                // True is returned for every TRACE_UPDATED, even when there was no service or
                // estimate to send.
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // guesstimate() from the page: sends the latest estimate as TRACE_UPDATED does.
        if (msg.what == GUESSTIMATE_MSG) {
            // Reuses the broadcast path, so the page gets exactly what a TRACE_UPDATED would
            // deliver.
            return onReceive(this, new Intent(GeolocService.TRACE_UPDATED));
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onBeforeFinish() {

        log.fine("Finishing : stop geotracking");

        // Tracking is ended before the superclass finishing steps run.
        Tracking.get().quit();

        super.onBeforeFinish();
    }

    public boolean fineLocationPermissionGranted() {

        return this.accessFineLocationPermissionFlag;
    }
}
