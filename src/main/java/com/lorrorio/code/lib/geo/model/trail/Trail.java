/*
 * Exposes a trail as its position estimates and its events, with their counts and the first and
 * last times covered.
 */
package com.lorrorio.code.lib.geo.model.trail;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.Collection;

public interface Trail {
    Collection<TrailPositionEstimate> getPos();

    Collection<TrailEvent> getEvents();

    int getNumberOfPositions();

    int getNumberOfEvents();

    long getFirstTime();

    long getLastTime();
}
