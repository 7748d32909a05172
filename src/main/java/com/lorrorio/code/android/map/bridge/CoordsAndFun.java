/*
 * Payload pairing a position with callback names. isValid accepts it only when pos is present and
 * valid and at least one of onDisplayed or onNotDisplayed is a non-empty string.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.JsonSpawn;

@SuppressWarnings("unused")
public class CoordsAndFun implements JsonSpawn {
	private static final long	serialVersionUID	= 5411760910436007059L;
	
	public TrailCoordinates		pos;
	public String															onDisplayed;
	public String															onNotDisplayed;
	
	@Override
	public boolean isValid()
	{
		return ((onDisplayed != null && onDisplayed.length() > 0)
				|| (onNotDisplayed != null && onNotDisplayed.length() > 0))
			  && pos != null && pos.isValid();
	}
}
