/*
 * Map configuration sent from the page: optional bounds, maximum zoom, maximum item count and a
 * clip-change callback name. isValid accepts anything, and isEmpty is true only when none of the
 * four fields is set.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.JsonSpawn;

@SuppressWarnings("unused")
public class JsonConfigMap implements JsonSpawn {
	private static final long	serialVersionUID	= 1L;

	public TrailCoordinates[] bounds;
	public Byte maxZoom;
	public Integer maxItems;
	public String onClipChange;
	
	public boolean isEmpty() {
		return bounds == null && maxZoom == null && maxItems == null && onClipChange == null;
	}
	
	@Override
	public boolean isValid() throws InvalidJsonException {
		return true;
	}

}
