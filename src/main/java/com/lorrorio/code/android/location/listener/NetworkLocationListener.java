/*
 * Moves the network listener's update interval 10000 finer or coarser from the inherited minTime,
 * and reports a fixed inertia delay of 30000.
 */
package com.lorrorio.code.android.location.listener;

import android.location.LocationProvider;

import com.lorrorio.code.android.location.CustomLocationListener;
import com.lorrorio.code.android.location.GeolocService;

public class NetworkLocationListener
    extends CustomLocationListener {

    public NetworkLocationListener(final GeolocService locationService, final LocationProvider provider)
    {
        super(locationService, provider);
    }

    @Override
    public void finerUpdates()
    {
        // Example: minTime 30000 asks for 20000 here and for 40000 when coarser.
        finerUpdates(minTime - 10000);
    }

    @Override
    public void coarserUpdates()
    {
        coarserUpdates(minTime + 10000);
    }

    @Override
    public long getInertiaDelay()
    {
        return 30000;
    }

}
