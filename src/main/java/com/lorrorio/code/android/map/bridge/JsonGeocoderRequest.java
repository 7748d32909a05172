/*
 * JSON form of a geocoding request. The nested request holds an address or a latLon, and success
 * and error name the JavaScript callbacks that JoulGeocoder calls with the results.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

/**
 * To geocode json structure.
 * 
 * @see JoulGeocoder
 */
@SuppressWarnings("unused")
public class JsonGeocoderRequest implements Jsonifiable, JsonSpawn {
	private static final long	serialVersionUID	= 4674708548725278500L;
	
	public Request		request;
	public String																success;
	public String																error;
	
	public class Request implements Jsonifiable {
		private static final long	serialVersionUID	= -6669508921834653401L;
		
		public TrailCoordinates														latLon;
		public String																address;
		
		@Override
		public String getTemplateName() {
			return "request";
		}
	}
	
	@Override
	public String getTemplateName() {
		return "geocoderRequest";
	}

	/**
	 * Requires a non-empty address or a valid latLon, plus a non-empty success name. error is not
	 * checked here, but JoulGeocoder.geocode drops any request whose error is null.
	 */
	@Override
	public boolean isValid() {
		return request != null && ((request.address != null && request.address.length() > 0)
				|| (request.latLon != null && request.latLon.isValid()))
				&& success != null && success.length() > 0;
	}
}
