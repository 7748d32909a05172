/*
 * Handles any other provider like the passive one, switching between finest updates and none, with
 * an inertia delay of 60000.
 */
package com.lorrorio.code.android.location.listener;

import android.location.LocationProvider;

import com.lorrorio.code.android.location.CustomLocationListener;
import com.lorrorio.code.android.location.GeolocService;

import java.util.logging.Logger;

public class UnknownLocationListener
    extends CustomLocationListener {

    private static final Logger log = Logger.getLogger(UnknownLocationListener.class.getName());

    public UnknownLocationListener(final GeolocService locationService, final LocationProvider provider)
    {
        super(locationService, provider);

        // Clamps the inherited powerRequirement to at least 1 and logs the original value, so a
        // reported 0 becomes 1.
        if (powerRequirement < 1) {
            log.warning(providerName + " has a power requirement of " + powerRequirement + ", reset to 1");
            powerRequirement = 1;
        }
    }

    @Override
    public void finerUpdates()
    {
        requestFinestUpdates();
    }

    @Override
    public void coarserUpdates()
    {
        // Stops updates rather than widening the interval.
        removeUpdates();
    }

    @Override
    public long getInertiaDelay()
    {
        return 60000;
    }

}
