/*
 * Flat address record built from an Android Address for JSON output under the template name
 * address. The constructor copies the street number, route and locality and joins them into name,
 * skipping a missing number or route. For example, 12, Main St and Springfield give "12 Main St,
 * Springfield", and without a number just "Main St, Springfield".
 */
package com.lorrorio.code.android.map.bridge;

import android.location.Address;

import com.lorrorio.code.lib.json.Jsonifiable;

@SuppressWarnings("unused")
public class JsonAddress implements Jsonifiable {
	private static final long	serialVersionUID	= -1908354371275127760L;
	
	public String							name;
	public String							locality;
	public String							route;
	public String							street_number;
	
	public JsonAddress() {}
	
	public JsonAddress(Address a)
	{
		street_number = a.getSubThoroughfare();
		route = a.getThoroughfare();
		locality = a.getLocality();
		StringBuilder s = new StringBuilder();
		if (street_number != null)
			s.append(street_number).append(" ");
		if (route != null)
			s.append(route).append(", ");
		s.append(locality);
		name = s.toString();
	}
	
	@Override
	public String getTemplateName() {
		return "address";
	}
	
}
