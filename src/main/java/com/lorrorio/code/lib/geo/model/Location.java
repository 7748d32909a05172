package com.lorrorio.code.lib.geo.model;

import com.lorrorio.code.lib.base.TimestampedData;
import com.lorrorio.code.lib.geo.GeoPlottable;

/**
 * An object containing geo information with a timestamp
 * 
 * Minimum geo informations are latitude, longitude and accuracy
 * 
 */
public interface Location extends GeoPlottable, TimestampedData {

	/**
	 * @return a clone / deep copy of this object
	 * @throws CloneNotSupportedException
	 */
	public Location clone() throws CloneNotSupportedException;

}
