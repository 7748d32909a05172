package com.lorrorio.code.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import com.lorrorio.code.lib.base.NullException;

import java.util.logging.Logger;

import net.gartevan.android.control.Tracking;

/**
 * Android {@link LocationListener} bound to one location provider and to the {@link GeolocService}.<br/>
 * 
 * This listener keeps track of the provider state and of the update intervals,
 * and grades the provider so that the service can choose between them.
 */
public abstract class CustomLocationListener implements LocationListener {
	private static final Logger log = Logger.getLogger(CustomLocationListener.class.getName());

	/**
	 * Weight of the provider power requirement in {@link #grade()}.
	 */
	public final static int POWER_COEFF = 120;

	/**
	 * Seconds since boot of the latest location thought as OK by the filtering, or of the latest update request.
	 */
	protected int latestOkSeconds;
	/**
	 * Bit history of the latest 7 filtering results, newest in the lowest bit; see status().
	 */
	protected byte filterOk;
	protected int rawCount, workingCount;
	/**
	 * Name of the provider, typically GPS_PROVIDER or NETWORK_PROVIDER (see {@link LocationManager}).
	 */
	protected String providerName = "MysteryProvider";
	protected final GeolocService service;
	/**
	 * One of {@link LocationProvider#OUT_OF_SERVICE}, {@link LocationProvider#TEMPORARILY_UNAVAILABLE} or {@link LocationProvider#AVAILABLE}.
	 */
	private Integer status; 
	/**
	 * Request is done with minTime (milliseconds) between updates.
	 */
	protected long minTime;
	/**
	 * Request is done with minDistance (meters) between notifications.
	 */
	protected float minDistance;
	/**
	 * {@link LocationProvider#getPowerRequirement()} of the provider.<br/>
	 * Used to grade the location provider in {@link #grade()}.
	 */
	protected int powerRequirement;
	/**
	 * Whether updates are currently requested from the provider.
	 * @see {@link #requestUpdates()}, {@link #removeUpdates()} 	 
	 */
	protected boolean listening = false;
	/**
	 * Whether the provider is enabled, <code>null</code> while unknown.
	 */
	protected Boolean userEnabled;
	
	protected CustomLocationListener(GeolocService service, LocationProvider provider) {
		this.service = service;
		// The provider must be non-null. Its name is also the only key of equals() and hashCode().
		this.providerName = provider.getName();
		this.powerRequirement = provider.getPowerRequirement();
		log.fine("[TRACKING] Creating a " + this.getClass().getSimpleName() + " for " + providerName + "with power requirement " + powerRequirement + " " + provider.toString());
	}

	/**
	 * Resets the counters and the unknown states, and reloads the intervals from the tracking
	 * config. Returns this for chaining.
	 */
	protected CustomLocationListener init() {
		filterOk = 0;
		rawCount = workingCount = 0;
		status = null;
		userEnabled = null;
		Tracking.GeolocServiceParams config = Tracking.get().config();
		minDistance = config.getMinDistanceBeforeSend();
		minTime = config.getMinDelayBeforeSend();
		return this;
	}


	/* ************************************************
	 *                    EVENTS
	 **************************************************/

	/**
	 * Called when the location has changed.
	 * Sets the provider of the location if needed and forwards it to the {@link GeolocService}.
	 * 
	 * @param location
	 */
	@Override
	public void onLocationChanged(final Location location) {
		// A null location unregisters this listener from the service.
		if(location==null) { // desactivating everything
			log.severe("[TRACKING]  " + providerName + " is providing null location: kill");
			service.removeUpdates(this);
			return;
		}
		if(!listening)
			log.severe("[TRACKING] " + providerName +" received location but not listening");
		// OUT_OF_SERVICE (0) and TEMPORARILY_UNAVAILABLE (1) are kept. Otherwise a received
		// location marks the provider AVAILABLE.
		if(status!=null && status < LocationProvider.AVAILABLE ) {
			log.info("[TRACKING] " + providerName +" received location but location service not available (status="+status + ")");
		} else {
			status = LocationProvider.AVAILABLE;
		}
		if(userEnabled != null && !userEnabled) {
			log.severe("[TRACKING] " + providerName + " received location but disabled by user");
		}

		// Relabel only when no listener of the service handles the reported provider; otherwise
		// the original provider is kept.
		if(location.getProvider()==null) {
			location.setProvider(providerName);
		} else if(!location.getProvider().equals(providerName)) {
			if(service.getListener(location.getProvider()) == null) { // no listener for that provider in the service
				log.warning("[TRACKING] " + providerName + " received location update from " + location.getProvider());
				location.setProvider(providerName);
			}
		}
		service.message(GeolocService.LOC_CHANGE, location);
	}

	/**
	 * Record the result of the filtering of the latest location.
	 * @param ok
	 * @param raw
	 * @param working
	 */
	public void status(boolean ok, int raw, int working) {
		rawCount = raw;
		workingCount = working;
		// Shift left, add 1 if ok, then keep 7 bits. Example: 0b0000101 then ok gives 0b0001011.
		// The value is masked every time, so the byte never stays negative: 127*2 casts to -2, and
		// masking gives 126.
		filterOk *= 2;
		if(ok) {
			filterOk ++;
			latestOkSeconds = (int) (SystemClock.elapsedRealtime()/1000);
		}
		filterOk = (byte) (filterOk & 0x7F);
	}


	@Override
	public void onProviderEnabled(String provider) {
		if(providerName.equals(provider)) {
			setEnabled(true);
		}
		else {
			log.severe("[TRACKING] WTF " + provider + " is not " + providerName);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(providerName.equals(provider))
			setEnabled(false);
		else
			log.severe("[TRACKING] WTF " + provider + " is not " + providerName);
	}

	/**
	 * Record the status of the provider.
	 * @param provider
	 * @param status
	 * @param extras unused
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		log.fine("[TRACKING] " + provider + (status==LocationProvider.TEMPORARILY_UNAVAILABLE?" temporarily unavailable":((status==LocationProvider.OUT_OF_SERVICE)?" out of service" : " available")));
		this.status = status;
	}



	//****************************************************************** UTILS

	@Override
	public int hashCode() {
		// Depends on providerName only, matching equals().
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((providerName == null) ? 0 : providerName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so two subclasses for the same provider are not equal.
		if (getClass() != obj.getClass())
			return false;
		CustomLocationListener other = (CustomLocationListener) obj;
		if (providerName == null) {
			if (other.providerName != null)
				return false;
		} else if (!providerName.equals(other.providerName))
			return false;
		return true;
	}

	public boolean isListening() {
		return listening;
	}




	/* ************************************************
	 *      REQUEST HIGHEST SENSIVITY LOCATION           
	 *                                                
	 * No time interval and no distance intervals.
	 * **************************************************/
	/**
	 * Request updates with no time and no distance interval, unless already listening with those settings.
	 */
	public void requestFinestUpdates() {
		// setTimeAndDist runs first for its side effect. Returns early only when nothing changed
		// and updates are already running.
		if (!setTimeAndDist(0, 0) && listening)
			return;
		log.info("[TRACKING] finest update from " + providerName);
		requestUpdates();
	}

	protected boolean setTimeAndDist(long minTime, float minDist){
		boolean result = false;
		// Negative values are ignored. Returns true if either setting changed.
		if( minTime >= 0 && (minTime != this.minTime)) {
			this.minTime = minTime;
			result = true;
		}
		if( minDist >= 0 && (minDist != this.minDistance)) {
			this.minDistance = minDist;
			result = true;
		}
		return result;
	}

	/**
	 * Request updates from the service with the current settings:
	 * <ul>
	 * <li>{@link #minTime}</li>
	 * <li>{@link #minDistance}</li>
	 * </ul>
	 */
	protected void requestUpdates(){
		log.fine("[TRACKING] request update from " + providerName);
		try {
			// A NullException leaves listening and latestOkSeconds untouched and marks the
			// provider disabled.
			setEnabled(service.requestLocationUpdates(minTime, minDistance, this));
			listening = true;
			// Restarts the time term of grade() at zero for a fresh request.
			latestOkSeconds = (int) (SystemClock.elapsedRealtime()/1000);
		} catch (NullException e) {
			if (userEnabled!=null&&userEnabled) 
				log.severe("[TRACKING] " + providerName + " enabled but cannot request updates ");
			userEnabled = false;
		}
	}

	protected void setEnabled(boolean b) {
		// A null (unknown) state is always replaced.
		if (userEnabled != null && userEnabled == b) 
			return;
		if (b)
			log.fine("[TRACKING] " + providerName + " enabled by the user");
		else
			log.fine("[TRACKING] " + providerName + " disabled by the user" );
		userEnabled = b;
	}



	/* ************************************************
	 *                   COARSE       	              *
	 * ************************************************/
	/**
	 * Stop the updates from the provider if listening.
	 */
	public void removeUpdates() {
		if(!listening)
			return;
		// listening is cleared only if the service confirms the removal.
		if(service.removeUpdates(this)) {
			listening = false;
			log.info("[TRACKING] removeUpdates " + providerName );
		}
	}

	/**
	 * Grade of the provider, computed from its power requirement and, while listening, from the time since the
	 * latest OK location, the recent filtering results and the working count.
	 */
	protected int grade() {
		// Example: power requirement 1, 30 s since the latest OK, 3 OK bits and workingCount 2
		// gives 120+30-30-40 = 80. Not listening, it gives 120.
		if (listening)
			return powerRequirement*POWER_COEFF + (int) (SystemClock.elapsedRealtime()/1000) - this.latestOkSeconds 
					- 10*Integer.bitCount(filterOk) 
					- 20*workingCount;
		else
			return powerRequirement*POWER_COEFF;
	}


	protected void finerUpdates(long minTime0){
		// Only shortens the interval, and only while listening.
		if (listening && minTime0 < this.minTime){
			if (setTimeAndDist(minTime0, minDistance))
				requestUpdates();
		}
	}

	protected void coarserUpdates(long minTime0) {
		final long backgroundTimeout = Tracking.get().config().getBackgroundTimeout();
		if( listening && minTime0 > this.minTime){
			if (setTimeAndDist(minTime0, minDistance)) {
				// Past a positive background timeout, updates stop instead of being re-requested,
				// and listening becomes false.
				if (backgroundTimeout>0 && minTime >backgroundTimeout)
					removeUpdates();
				else
					requestUpdates();
			}
		}
	}

	@Override
	public String toString() {
		return providerName + "Listener";
	}

	/**
	 * Request updates at a longer interval. 
	 */
	public abstract void coarserUpdates();

	/**
	 * Request updates at a shorter interval. 
	 */
	public abstract void finerUpdates();


	public abstract long getInertiaDelay();
}
