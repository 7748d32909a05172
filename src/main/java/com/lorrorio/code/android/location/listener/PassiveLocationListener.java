/*
 * Maps the passive provider's adjustments to two states: finer requests the finest updates,
 * coarser removes updates altogether, and the inertia delay is 0.
 */
package com.lorrorio.code.android.location.listener;

import android.location.LocationProvider;

import com.lorrorio.code.android.location.CustomLocationListener;
import com.lorrorio.code.android.location.GeolocService;

public class PassiveLocationListener
    extends CustomLocationListener {

    public PassiveLocationListener(final GeolocService locationService, final LocationProvider provider)
    {
        super(locationService, provider);
    }

    @Override
    public void finerUpdates()
    {
        requestFinestUpdates();
    }

    @Override
    public void coarserUpdates()
    {
        // There is no intermediate interval, so the next finer call restarts updates at the finest
        // rate.
        removeUpdates();
    }

    @Override
    public long getInertiaDelay()
    {
        return 0;
    }

}
