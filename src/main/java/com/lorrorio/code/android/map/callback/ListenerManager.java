/*
 * Routes map interaction events to callback ids registered per marker, ground overlay and
 * polyline, and turns camera events into delayed messages on the owning JoulMapActivity. Each kind
 * of click or drag keeps a map from object id to callback id. Each map is created lazily, and
 * creating it is what installs the matching GoogleMap listener, so setMarker, setGroundOverlay and
 * setPolyline are the entry points that switch listening on. A listener looks up the id of the
 * touched object and, when it finds one, hands the callback id and an optional JSON payload to
 * callbackKeep. The camera and long-click listeners are installed on request and then flagged, so
 * later requests skip installing them again.
 */
package com.lorrorio.code.android.map.callback;

import android.os.SystemClock;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonMarker;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Manage the different map listeners (producing messages)
 */
public class ListenerManager {

	private static final Logger log = Logger.getLogger(ListenerManager.class.getName());

	////////////////////////////////////////////////////////////////////////////////
	// OPTS

	protected boolean hideInfoWindowOnClick;
	/**
	 * When true, the marker click listener reports each click as consumed, so the map skips its
	 * default reaction of centering the marker and opening its info window.
	 */
	protected boolean overrideDefaultMarkerClickBehavior;

	////////////////////////////////////////////////////////////////////////////////
	// LISTENERS

	protected String onLongClickCallbackId;

	/**
	 * Each map goes from an object id, as returned by getId() on the marker, overlay or polyline,
	 * to a callback id. Each stays null until its lazy getter first runs, and that first run also
	 * registers its map listener.
	 */
	protected HashMap<String, String> onTitleClickCallbacks = null;
	protected HashMap<String, String> onMarkerClickCallbacks = null;
	/**
	 * The drag start and drag end maps are always assigned together, so code that finds one
	 * non-null uses the other without a check.
	 */
	protected HashMap<String, String> onMarkerDragStartCallbacks = null;
	protected HashMap<String, String> onMarkerDragEndCallbacks = null;
	protected HashMap<String, String> onGroundOverlayClickCallbacks = null;
	protected HashMap<String, String> onPolylineClickCallbacks = null;

	////////////////////////////////////////////////////////////////////////////////
	// MAP DRAG LISTENER

	protected String onDragMapCallbackId;

	/**
	 * Written by onAnimation: the elapsed realtime in milliseconds when an animation starts, and 1
	 * otherwise.
	 */
	protected long dragHackTimestamp = 1;
	protected long DRAG_HACK_DELAY = 1000;

	/**
	 * Each flag is set only after its listeners were registered without a NullException, so a
	 * failed attempt is tried again on the next request.
	 */
	boolean onDragMapListenerInstantiated = false;
	boolean onLongClickMapListenerInstantiated = false;

	// REFERENT
	protected JoulMapActivity map;

	////////////////////////////////////////////////////////////////////////////////
	// INIT

	public ListenerManager(final JoulMapActivity map) {
		this.map = map;
		// Sets the options before any listener can read them.
		defaultConfig();
	}

	/**
	 * Resets the options: marker clicks keep the map's default behaviour, and clicking an info
	 * window hides it. Returns this for chaining.
	 */
	public ListenerManager defaultConfig() {

		overrideDefaultMarkerClickBehavior = false;
		hideInfoWindowOnClick = true;

		return this;
	}

	/**
	 * Empties the callback maps but keeps them and their listeners, so later registrations reuse
	 * the installed listeners. The long-click callback id and the camera listeners are left as
	 * they are.
	 */
	public void clear() {

		if (onMarkerClickCallbacks != null) {
			onMarkerClickCallbacks.clear();
		}
		if (onTitleClickCallbacks != null) {
			onTitleClickCallbacks.clear();
		}
		// Checking the start map also covers the end map, since both are created together.
		if (onMarkerDragStartCallbacks != null) {
			onMarkerDragStartCallbacks.clear();
			onMarkerDragEndCallbacks.clear();
		}
		if (onGroundOverlayClickCallbacks != null) {
			onGroundOverlayClickCallbacks.clear();
		}
		if (onPolylineClickCallbacks != null) {
			onPolylineClickCallbacks.clear();
		}

	}

	////////////////////////////////////////////////////////////////////////////////
	// MARKER CLICK LISTENER

	protected HashMap<String, String> lazyOnMarkerClickCallbacks() {

		// After the first call the map is returned as is, with no new attempt to register the
		// listener, even if that first attempt threw.
		if (onMarkerClickCallbacks != null) {
			return onMarkerClickCallbacks;
		}

		// The map is assigned before setup, so the listener always finds a non-null map. It is
		// kept even when setup throws NullException.
		onMarkerClickCallbacks = new HashMap<>();
		try {
			markerListenerSetup();
		}
		catch (NullException e) {
			log.warning("No map available to setup marker click listener");
		}
		return onMarkerClickCallbacks;
	}

	protected ListenerManager markerListenerSetup()
	throws NullException
	{
		// Replaces any marker click listener set earlier on the map.
		map.map().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// we have previously asked for a click
				String callbackId;
				// Only markers registered through setMarker with a click callback trigger
				// callbackKeep, and they pass a null payload.
				if (onMarkerClickCallbacks.containsKey(marker.getId())) {
					callbackId = onMarkerClickCallbacks.get(marker.getId());
					map.callbackKeep(callbackId, null);
				}
				// The same value is returned for every marker, whether or not it has a registered
				// callback.
				return overrideDefaultMarkerClickBehavior;
			}
		});
		return this;
	}

	////////////////////////////////////////////////////////////////////////////////
	// GROUND OVERLAY CLICK LISTENER

	protected HashMap<String, String> lazyOnGroundOverlayClickCallbacks() {

		if (onGroundOverlayClickCallbacks != null) {
			return onGroundOverlayClickCallbacks;
		}

		onGroundOverlayClickCallbacks = new HashMap<>();

		try {
			// Clicks on overlays that have no registered callback are ignored, and a registered
			// callback gets no payload.
			map.map().setOnGroundOverlayClickListener(new GoogleMap.OnGroundOverlayClickListener() {
				@Override
				public void onGroundOverlayClick(GroundOverlay overlay) {
					if (onGroundOverlayClickCallbacks.containsKey(overlay.getId())) {
						String callbackId = onGroundOverlayClickCallbacks.get(overlay.getId());
						map.callbackKeep(callbackId, null);
					}
				}
			});
		}
		catch (NullException e) {
			log.warning("No map available to setup groundoverlay click listener");
		}

		return onGroundOverlayClickCallbacks;
	}

	////////////////////////////////////////////////////////////////////////////////
	// POLYLINE CLICK LISTENER

	protected HashMap<String, String> lazyOnPolylineClickCallbacks() {

		if (onPolylineClickCallbacks != null) {
			return onPolylineClickCallbacks;
		}

		onPolylineClickCallbacks = new HashMap<>();

		try {
			// Works like the overlay listener: polylines without a registered callback are
			// ignored, and the payload is null.
			map.map().setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
				@Override
				public void onPolylineClick(Polyline polyline) {
					if (onPolylineClickCallbacks.containsKey(polyline.getId())) {
						String callbackId = onPolylineClickCallbacks.get(polyline.getId());
						map.callbackKeep(callbackId, null);
					}
				}
			});
		}
		catch (NullException e) {
			log.warning("No map available to setup polyline click listener");
		}

		return onPolylineClickCallbacks;
	}

	////////////////////////////////////////////////////////////////////////////////
	// TITLE CLICK LISTENER

	protected HashMap<String, String> lazyOnTitleClickCallbacks() {

		if (onTitleClickCallbacks != null) {
			return onTitleClickCallbacks;
		}

		onTitleClickCallbacks = new HashMap<>();
		try {
			titleListenerSetup();
		}
		catch (NullException e) {
			log.warning("No map available to setup marker title click listener");
		}
		return onTitleClickCallbacks;
	}

	protected ListenerManager titleListenerSetup()
	throws NullException
	{
		map.map().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// we have previously asked for a titleClick
				String callbackId;
				if (onTitleClickCallbacks.containsKey(marker.getId())) {
					callbackId = onTitleClickCallbacks.get(marker.getId());
					map.callbackKeep(callbackId, null);
				}
				// Hiding applies to every marker, registered or not, and runs after the callback.
				if (hideInfoWindowOnClick) {
					marker.hideInfoWindow();
				}
			}
		});
		return this;
	}

	////////////////////////////////////////////////////////////////////////////////
	// MARKER DRAG LISTENER

	protected HashMap<String, String> lazyOnMarkerDragStartCallbacks() {

		if (onMarkerDragStartCallbacks != null) {
			return onMarkerDragStartCallbacks;
		}

		// Both maps are created here so the shared drag listener can read either one.
		// lazyOnMarkerDragEndCallbacks does the same, and whichever runs first installs the
		// listener.
		onMarkerDragStartCallbacks = new HashMap<>();
		onMarkerDragEndCallbacks = new HashMap<>();

		try {
			markerDragSetup();
		}
		catch (NullException e) {
			log.warning("No map available to setup marker drag listener");
		}
		return onMarkerDragStartCallbacks;
	}

	protected HashMap<String, String> lazyOnMarkerDragEndCallbacks() {

		if (onMarkerDragEndCallbacks != null) {
			return onMarkerDragEndCallbacks;
		}

		// Reached only when both maps are still null, because they are always assigned together,
		// so no existing entries are overwritten.
		onMarkerDragStartCallbacks = new HashMap<>();
		onMarkerDragEndCallbacks = new HashMap<>();

		try {
			markerDragSetup();
		}
		catch (NullException e) {
			log.warning("No map available to setup marker drag listener");
		}
		return onMarkerDragEndCallbacks;
	}

	protected ListenerManager markerDragSetup()
	throws NullException
	{

		map.map().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {

				String callbackId;
				// we have previously asked for a dragStart
				if (onMarkerDragStartCallbacks.containsKey(marker.getId())) {
					callbackId = onMarkerDragStartCallbacks.get(marker.getId());
					map.callbackKeep(callbackId, null);
				}
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				// force marker consistency
				map.forceMarkerConsistency(marker);

				// The marker has already been passed to forceMarkerConsistency before its position
				// is read for the payload.
				String callbackId;
				// we have previously asked for a dragEnd
				if (onMarkerDragEndCallbacks.containsKey(marker.getId())) {
					callbackId = onMarkerDragEndCallbacks.get(marker.getId());
					// The payload is the final position as TrailCoordinates serialized by
					// GsonWrapper. Latitude and longitude are narrowed from double to float, which
					// keeps about seven significant digits, so 45.123456789 survives only as about
					// 45.12346.
					map.callbackKeep(callbackId, GsonWrapper.get().toJson(new TrailCoordinates((float)marker.getPosition().latitude, (float)marker.getPosition().longitude)));
				}
			}

			// Called repeatedly while dragging. Only forceMarkerConsistency runs here, and no
			// callback is sent.
			@Override
			public void onMarkerDrag(Marker marker) {
				// force marker consistency
				map.forceMarkerConsistency(marker);
			}
		});

		return this;
	}

	////////////////////////////////////////////////////////////////////////////////
	// MAP DRAG MESSAGES

	public ListenerManager lazyMapDragSetup()
	throws NullException
	{
		// A NullException from map() propagates to the caller and leaves the flag false. If it
		// comes after some listeners were set, the next call sets all four again.
		if (!onDragMapListenerInstantiated) {

			// message codes: 340 move started, 341 move, 342 idle, 343 move canceled
			map.map().setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
				@Override
				public void onCameraMoveStarted(int reason) {
					// Each camera event becomes a message scheduled 200 ms later through
					// messageDelayedUniqueWhat. Only the move-started message carries an argument:
					// the reason code given by the map.
					map.messageDelayedUniqueWhat(JoulMapActivity.ON_CAMERA_MOVE_STARTED_MSG, reason, 200L);
				}
			});
			map.map().setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
				@Override
				public void onCameraMove() {
					map.messageDelayedUniqueWhat(JoulMapActivity.ON_CAMERA_MOVE_MSG, null, 200L);
				}
			});
			map.map().setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					map.messageDelayedUniqueWhat(JoulMapActivity.ON_CAMERA_IDLE_MSG, null, 200L);
				}
			});
			map.map().setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
				@Override
				public void onCameraMoveCanceled() {
					map.messageDelayedUniqueWhat(JoulMapActivity.ON_CAMERA_MOVE_CANCELED_MSG, null, 200L);
				}
			});
			onDragMapListenerInstantiated = true;
		}

		return this;
	}

	////////////////////////////////////////////////////////////////////////////////
	// LONG CLICK LISTENER

	protected ListenerManager mapLongClickSetup()
	throws NullException
	{

		// The listener reads onLongClickCallbackId at click time, so later
		// setOnLongClickCallbackId calls change the target without registering again. A null id
		// makes long clicks send nothing.
		map.map().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng position) {
				if (onLongClickCallbackId != null) {
					// Same payload shape as drag end: the pressed position as float
					// TrailCoordinates in JSON.
					map.callbackKeep(onLongClickCallbackId, GsonWrapper.get().toJson(new TrailCoordinates((float)position.latitude, (float)position.longitude)));
				}
			}
		});
		return this;
	}


	/**
	 * Stores the current elapsedRealtime when animate is true and resets the value to 1 when it is
	 * false.
	 */
	public void onAnimation(boolean animate) {

		if (animate) {
			dragHackTimestamp = SystemClock.elapsedRealtime();
		}
		else {
			dragHackTimestamp = 1;
		}
	}

	/**
	 * The id is stored before setup is attempted, so it is kept even when no map is available, and
	 * the next call tries the setup again.
	 */
	public void setOnLongClickCallbackId(final String onLongClickCallbackId) {

		this.onLongClickCallbackId = onLongClickCallbackId;

		if (!onLongClickMapListenerInstantiated) {
			try {
				mapLongClickSetup();
				onLongClickMapListenerInstantiated = true;
			} catch (NullException e) {
				log.warning("No map available to setup map long click listener");
			}
		}
	}

	/**
	 * Drops the marker's click, title and drag callbacks. The listeners stay registered and ignore
	 * the id from then on.
	 */
	public void removeMarker(final String markerId) {

		if (onMarkerClickCallbacks != null) {
			onMarkerClickCallbacks.remove(markerId);
		}
		if (onTitleClickCallbacks != null) {
			onTitleClickCallbacks.remove(markerId);
		}

		if (onMarkerDragStartCallbacks != null) {
			onMarkerDragStartCallbacks.remove(markerId);
			onMarkerDragEndCallbacks.remove(markerId);
		}
	}

	public void setMarker(String markerId, JsonMarker.Opts opts) {

		// Each non-null callback in opts is put under the marker id, replacing any earlier one,
		// and creates its map and listener on first use. Null fields leave existing entries
		// untouched.
		if (opts.click != null) {
			lazyOnMarkerClickCallbacks().put(markerId, opts.click);
		}
		if (opts.titleClick != null) {
			lazyOnTitleClickCallbacks().put(markerId, opts.titleClick);
		}

		if (opts.dragStart != null) {
			lazyOnMarkerDragStartCallbacks().put(markerId, opts.dragStart);
		}
		if (opts.dragEnd != null) {
			lazyOnMarkerDragEndCallbacks().put(markerId, opts.dragEnd);
		}

		if (opts.draggable != null) {
			// This check runs after the puts. For example, opts with dragEnd set and draggable
			// false leave no drag callback for that marker. A draggable value of true or null
			// changes nothing here.
			if (!opts.draggable && onMarkerDragStartCallbacks != null) {
				onMarkerDragStartCallbacks.remove(markerId);
				onMarkerDragEndCallbacks.remove(markerId);
			}
		}
	}

	public void removeGroundOverlay(final String groundOverlayId) {

		if (onGroundOverlayClickCallbacks != null) {
			onGroundOverlayClickCallbacks.remove(groundOverlayId);
		}
	}

	public void setGroundOverlay(final String groundOverlayId, final String callbackId) {

		// A later call with the same overlay id replaces its callback id; setPolyline behaves the
		// same way for polylines.
		lazyOnGroundOverlayClickCallbacks().put(groundOverlayId, callbackId);
	}

	public void removePolyline(final String polylineId) {

		if (onPolylineClickCallbacks != null) {
			onPolylineClickCallbacks.remove(polylineId);
		}
	}

	public void setPolyline(final String polylineId, final String callbackId) {

		lazyOnPolylineClickCallbacks().put(polylineId, callbackId);
	}

}
