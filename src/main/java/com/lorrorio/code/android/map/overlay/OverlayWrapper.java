package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.GoogleMap;

import java.util.logging.Logger;

/**
 * Base for map overlays whose native GoogleMap object is created lazily from merged options and
 * rebuilt when an option change requires it.
 */
public abstract class OverlayWrapper implements MapOverlay {
	
	protected static final Logger log = Logger.getLogger(OverlayWrapper.class.getName());
	
	/** The JoulMap whose overlays are wrapped */
	protected JoulMapActivity map;
	
	/** The overlay properties */
	protected JsonOverlay data;

	/**
	 * initData must run first: it creates the empty data that getOptions reads, then update merges
	 * the given options and adds the overlay if possible. Subclass overrides run here before the
	 * subclass constructor body.
	 */
	public OverlayWrapper(JoulMapActivity map, JsonOverlay data) {
		this.map = map;
		initData(data.col, data.id);
		update(data);
	}

	@Override
	public String getId() {
		return data.id;
	}

	@Override
	public String getCollection() {
		return data.col;
	}

	@Override
	public boolean update(JsonOverlay other) {
		// When merging reports true, the native overlay is dropped so isWrap becomes false and it
		// is rebuilt from the merged options below.
		if(getOptions().update(other.getOptions())) {
			remove();
		}
		if(isWrap()) {
			updateWrapped(other);
		} else {
			// Returns true only for a (re)add path that found a map; an in-place update returns
			// false.
			return addToMap();
		}
		return false;
	}

	/**
	 * Updates the visibility of the wrapped GoogleMap overlay.
	 * 
	 * @param zoom
	 * @see JsonOverlay.JsonOpts#vis
	 */
	@Override
	public void updateVis(int visibility) {
		getOptions().updateVis(visibility);
		if(isWrap()) {
			updateWrappedVis();
		} else if(canWrap() && shouldDisplay()) {
			try {
				addToMapImpl(map.map());
			} catch (NullException e) {
				log.severe("No map updating vis");
			}
		}
	}

	/**
	 * @return true if the GoogleMap layer is initialized
	 */
	abstract protected boolean isWrap();

	/**
	 * @return true if the GoogleMap layer can be initialized
	 */
	abstract protected boolean canWrap();

	/**
	 * @return true if the GoogleMap layer should be visible for current zoom level
	 */
	abstract protected boolean shouldDisplay();

	/**
	 * Update the wrapped GoogleMap overlay 
	 * @param other
	 */
	abstract protected void updateWrapped(JsonOverlay other);

	/**
	 * Adds this overlay to the current map. Does nothing if not canWrap. 
	 * 
	 * @see #addToMapImpl(GoogleMap)
	 */
	protected boolean addToMap() {
		// True whenever wrapping is possible and no NullException occurred, even if nothing was
		// added because shouldDisplay was false.
		if(canWrap()) {
			try {
				if(shouldDisplay()) {
					addToMapImpl(map.map());
				}
				return true;
			} catch(NullException e) {
				log.warning("[MAP] Cannot add "+this+" on no map");
			}
		}
		return false;
	}

	abstract protected void addToMapImpl(GoogleMap map);

	/**
	 * Update the wrapped vis of the wrapped GoogleMap overlay.
	 * @see JsonOverlay.JsonOpts#vis
	 */
	abstract protected void updateWrappedVis();

	@Override
	public String getNativeId() throws NullException {
		throw new NullException();
	}

	abstract protected void initData(String collection, String id);

	public boolean inZoomRange(float zoom) {
		JsonOverlay.JsonOpts opts = getOptions();
		// A null zoomRange means visible at every zoom.
		return opts.zoomRange == null || opts.zoomRange.contains(zoom);
	}

}
