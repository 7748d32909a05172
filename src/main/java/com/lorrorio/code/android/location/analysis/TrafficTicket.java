/*
 * Reports the ok flag of a CHiPs call, plus how many raw and working fixes came from the given
 * provider, counted when the ticket is built.
 */
package com.lorrorio.code.android.location.analysis;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

public class TrafficTicket {
	public final boolean ok;
	public int workingCount;
	public int rawCount;

	public TrafficTicket( boolean ok, String provider, CHiPs patrol ) {
		this.ok = ok;
		for( TrailPositionEstimate loc : patrol.getRaw() ) {
			if( provider.equals( loc.getProvider() ) ) rawCount++;
		}
		for( TrailPositionEstimate loc : patrol.getCurrent() ) {
			if( provider.equals( loc.getProvider() ) ) workingCount++;
		}
	}
}
