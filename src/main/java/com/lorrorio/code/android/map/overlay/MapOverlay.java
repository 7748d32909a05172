/*
 * Contract the overlay registry relies on for each overlay kind: identity by collection and id, a
 * native id once on the map, partial updates, removal and visibility changes.
 */
package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;

public interface MapOverlay
    {
    public abstract String getId();

    public abstract String getCollection();

    public abstract String getNativeId() throws NullException;
    
    public abstract boolean update(JsonOverlay overlay);

    public abstract void remove();

    public abstract void updateVis(int visibility);

    public abstract JsonOverlay.JsonOpts getOptions();
    
    }
