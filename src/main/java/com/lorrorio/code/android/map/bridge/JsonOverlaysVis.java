/*
 * Carries visibility changes for overlays, separately for markers, ground overlays and shapes.
 * Each kind has one map keyed by a single string and one nested map keyed by two strings. Each
 * has...Updates method reports whether either map of its kind is non-null and non-empty. isValid
 * accepts every message.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.JsonSpawn;

import java.util.HashMap;

public class JsonOverlaysVis implements JsonSpawn
{
	private static final long serialVersionUID = 1L;

	public HashMap<String,Integer> markerCollections, groundOverlayCollections, shapeCollections;
	public HashMap<String,HashMap<String,Integer>> markers, groundOverlays, shapes;
	
	/**
	 * A map that is present but empty counts as no update.
	 */
	public boolean hasMarkerUpdates()
	{
		return (markers != null && !markers.isEmpty())
				|| (markerCollections != null && !markerCollections.isEmpty());
	}

	public boolean hasGroundOverlayUpdates()
	{
		return (groundOverlays != null && !groundOverlays.isEmpty())
				|| (groundOverlayCollections != null && !groundOverlayCollections.isEmpty());
	}

	public boolean hasShapeUpdates()
	{
		return (shapes != null && !shapes.isEmpty())
				|| (shapeCollections != null && !shapeCollections.isEmpty());
	}

	@Override
	public boolean isValid() throws InvalidJsonException
	{
		return true;
	}
}
