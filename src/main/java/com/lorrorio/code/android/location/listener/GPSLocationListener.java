/*
 * Steps a GPS listener's update interval through three levels, each pairing a delay with an
 * inertia delay.
 */
package com.lorrorio.code.android.location.listener;

import android.location.LocationProvider;

import com.lorrorio.code.android.location.CustomLocationListener;
import com.lorrorio.code.android.location.GeolocService;

public class GPSLocationListener
    extends CustomLocationListener {

    final long[] inertia = { 45000, 240000, 600000 };
    final long[] delay = { 90000, 180000, 300000 };

    int level = 0;

    public GPSLocationListener(final GeolocService locationService, final LocationProvider provider)
    {
        super(locationService, provider);
    }

    @Override
    public void coarserUpdates()
    {
        // Uses the current level's delay and then moves up: 90000, then 180000, then 300000. After
        // that, updates are removed and level stays at 2.
        coarserUpdates(delay[level]);
        if (level < 2) {
            ++level;
        } else {
            removeUpdates();
        }
    }

    @Override
    public void finerUpdates()
    {
        if (level > 0) {
            --level;
        }
        // Level drops before the delay is read, so level 2 asks for 180000, and level 0 stays at
        // 90000.
        finerUpdates(delay[level]);
    }

    @Override
    public void requestFinestUpdates()
    {
        level = 0;
        super.requestFinestUpdates();
    }

    @Override
    public long getInertiaDelay()
    {
        return inertia[level];
    }

}
