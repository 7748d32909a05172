/*
 * Describes a change in the visible map area: the zoom, the bounds as a two-element array of
 * lower-left then upper-right coordinates, and the overlays added and removed for each kind
 * (markers, ground overlays, shapes). Each CollectionChanges groups overlay ids by a type key.
 * Removed ids are kept in a Deck, and added ids map to OverlayInfos holding distances from the
 * user and from the centre. All nested containers are created only through the lazy accessors, so
 * a fresh instance holds just zoom and bounds.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.base.Deck;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import net.gartevan.lib.geo.Somewhere;

@SuppressWarnings("unused")
public class JsonClipChange implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public JsonClipChange(Float zoom, BoundingBox b) {
		this.zoom = zoom;
		Somewhere.ImmutableLatLng lowerLeft = b.getLowerLeft();
		Somewhere.ImmutableLatLng upperRight = b.getUpperRight();
		this.bounds = new TrailCoordinates[] {
			new TrailCoordinates( lowerLeft.lat, lowerLeft.lng ),
			new TrailCoordinates( upperRight.lat, upperRight.lng ) };
	}
	
	/**
	 * Considers only the overlay kinds, not zoom or bounds, so a change with new bounds and no
	 * overlay changes counts as empty.
	 */
	public boolean isEmpty() {
		return (markers == null || markers.isEmpty())
			&& (groundOverlays == null || groundOverlays.isEmpty())
			&& (shapes == null  || shapes.isEmpty());
	}
	
	public static class OverlayInfos {
		protected Float distanceFromMe;
		protected Float distanceFromCenter;
		public OverlayInfos() {}
		public OverlayInfos(Float distanceFromMe, Float distanceFromCenter) {
			this.distanceFromMe = distanceFromMe;
			this.distanceFromCenter = distanceFromCenter;
		}
	}
	
	public static class CollectionChanges {
		protected HashMap<String, Collection<String>>					removed;
		protected HashMap<String, HashMap<String, OverlayInfos>>		added;
		/**
		 * Creates the outer map and the per-type collection on first use, so callers can add ids
		 * directly. Repeated calls with the same type return the same collection.
		 */
		public Collection<String> lazyRemoved(String type) {
			if (removed == null)
				removed = new HashMap<String, Collection<String>>();
			Collection<String> c = removed.get( type );
			if (c == null) {
				c = new Deck<String>();
				removed.put( type, c );
			}
			return c;
		}
		public HashMap<String, OverlayInfos> lazyAdded(String type) {
			if (added == null)
				added = new HashMap<String, HashMap<String, OverlayInfos>>();
			HashMap<String, OverlayInfos> h = added.get( type );
			if (h == null) {
				h = new HashMap<String, OverlayInfos>();
				added.put( type, h );
			}
			return h;
		}
		/**
		 * @return true if nothing was added or removed
		 */
		public boolean isEmpty() {
			// Checks only the outer maps. After lazyRemoved or lazyAdded has been called for a
			// type, an entry exists even if its collection stays empty, so this then returns
			// false.
			return (removed == null || removed.isEmpty() )
				&& (added == null || added.isEmpty() );
		}
		
	}
	
	public Float zoom;
	public TrailCoordinates[] bounds;
	protected CollectionChanges markers;
	protected CollectionChanges groundOverlays;
	protected CollectionChanges shapes;
	
	/**
	 * Calling any of these accessors creates an empty CollectionChanges, which still leaves the
	 * outer isEmpty true.
	 */
	public CollectionChanges lazyMarkers() {
		if (markers == null)
			markers = new CollectionChanges();
		return markers;
	}
	
	public CollectionChanges lazyGroundOverlays() {
		if (groundOverlays == null)
			groundOverlays = new CollectionChanges();
		return groundOverlays;
	}
	
	public CollectionChanges lazyShapes() {
		if (shapes == null)
			shapes = new CollectionChanges();
		return shapes;
	}
}
