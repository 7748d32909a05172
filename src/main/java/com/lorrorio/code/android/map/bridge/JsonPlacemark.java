/*
 * Converts an Android Address into a placemark for JSON. Its latitude and longitude, narrowed to
 * float, become the location with accuracy set to 0. The address details go into a JsonAddress.
 */
package com.lorrorio.code.android.map.bridge;

import android.location.Address;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.Jsonifiable;

public class JsonPlacemark implements Jsonifiable
{
	private static final long serialVersionUID = 143054177024195952L;

	public TrailCoordinates location;
	public JsonAddress address;
	
	public JsonPlacemark() {}
	
	public JsonPlacemark(Address adr)
	{
		location = new TrailCoordinates((float)adr.getLatitude(), (float)adr.getLongitude());
		location.setAccuracy(0.0f);
		address = new JsonAddress(adr);
	}

	public String getTemplateName() { return "placemark"; }
}
