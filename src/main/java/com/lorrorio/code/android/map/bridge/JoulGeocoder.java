/*
 * Runs Android Geocoder lookups for requests from the web page and answers through the activity's
 * JavaScript callbacks. geocode does a forward lookup when an address is given and a reverse
 * lookup when only latLon is, each capped at MAX_RESULTS. callback wraps each Address in a
 * JsonPlacemark and sends the Gson-serialized list to the success callback. If the lookup failed
 * or found nothing, it calls the error callback with null instead.
 */
package com.lorrorio.code.android.map.bridge;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.lorrorio.code.android.web.JoulWebViewActivity;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Encapsulates an {@link Geocoder} with prepared asynchronous callback
 * 
 * @see JsonGeocoderRequest
 * 
 */
public class JoulGeocoder {
	protected Geocoder geocoder;
	protected JoulWebViewActivity activity;
	
	private final static Logger	log = Logger.getLogger( JoulGeocoder.class.getName() );
	
	public JoulGeocoder(JoulWebViewActivity wa, Context c)
	{
		geocoder = new Geocoder(c);
		activity = wa;
	}
	
	public static final int MAX_RESULTS = 5;
	
	public void geocode( JsonGeocoderRequest r ) {
		// A request missing its body or either callback name is logged and dropped, and no
		// callback is made.
		if (r.request == null || r.success == null || r.error == null) {
			log.severe("Geocoder: bad format of request : " + GsonWrapper.get().toJson(r) );
			return;
		}
		try {
			// The address takes precedence, so a request carrying both is geocoded by name.
			if (r.request.address != null)
				callback( geocoder.getFromLocationName( r.request.address, MAX_RESULTS ), r.success, r.error );
			else if (r.request.latLon != null) {
				TrailCoordinates latLon = r.request.latLon;
				callback(geocoder.getFromLocation(latLon.getLatitude(), latLon.getLongitude(), MAX_RESULTS), r.success, r.error );
			}
			else throw new IOException( "Bad request format : " + GsonWrapper.get().toJson(r.request) );
		} catch (IOException e) {
			// Lookup failures, including the bad-format exception thrown just above, end in the
			// error callback instead of propagating.
			log.severe( "Error while geocoding : " + e.getMessage() );
			callback(null, r.success, r.error );
		}
	}
	
	private void callback(List<Address> adresses, String success, String error) {
		// A null and an empty result list are handled alike: both go to the error callback.
		if(adresses != null && adresses.size() > 0) {
			List<JsonPlacemark> adrs = new ArrayList<JsonPlacemark>( adresses.size() );
			for(Address a : adresses)
				adrs.add( new JsonPlacemark(a) );
			if( success != null )
				activity.callbackOnce(success, GsonWrapper.get().toJson(adrs) );
		}
		else if( error != null )
				activity.callbackOnce(error, null);
	}
}
