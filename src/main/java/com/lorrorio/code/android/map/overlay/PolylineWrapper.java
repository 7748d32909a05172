/*
 * Draws a shape's path as a map polyline, optionally with a second polyline as its border, and
 * keeps both in step with the merged JSON options. As in the base class, update either patches the
 * existing lines through updateWrapped or, once a path exists, draws them through addToMapImpl. A
 * line is drawn only when shouldDisplay passes both the visibility check and the zoom-range check.
 * A click option makes the line clickable and registers a handler under the polyline id, which
 * removePolylineFromMap unregisters before the line is removed.
 */
package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.android.map.bridge.JsonShape;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class PolylineWrapper extends OverlayWrapper {

	protected Polyline polyline;
	/**
	 * Second polyline drawn along the same points as the line; null when the options ask for no
	 * border or it has not been drawn yet.
	 */
	protected Polyline border;

	public PolylineWrapper(JoulMapActivity map, JsonShape data) {
		super(map, data);
	}

	@Override
	public void remove() {
		removePolylineFromMap();
	}

	protected void removePolylineFromMap() {
		if(polyline != null) {
			// The listener is keyed by the polyline id, so it is unregistered while the polyline
			// still exists and before the field is cleared.
			map.getListeners().removePolyline(polyline.getId());
			polyline.remove();
			polyline = null;
		}
		if(border != null) {
			border.remove();
			border = null;
		}
	}

	@Override
	public JsonShape.Opts getOptions() {
		return (JsonShape.Opts) data.getOptions();
	}

	@Override
	protected void initData(String collection, String id) {
		data = new JsonShape(collection, id);
	}

	@Override
	protected void updateWrapped(JsonOverlay other) {
		JsonShape.Opts opts = (JsonShape.Opts) other.getOptions();
		if(opts.vis != null) {
			updateWrappedVis();
		}
		// Border changes in the delta are checked against the merged options. An existing border
		// is patched, a missing one is created, and one no longer wanted is removed. If there is
		// no map, creating the border is skipped and not tried again here.
		if(opts.hasBorderUpdate()) {
			if(getOptions().hasBorder()) {
				if(border != null) {
					updateWrappedBorder(opts);
				} else {
					try {
						addBorderToMap(map.map());
					} catch(NullException e) {
						//TODO: maybe cache border for addToMap?
					}
				}
			} else if(border != null) {
				border.remove();
				border = null;
			}
		}
		if(opts.strokeColor != null || opts.strokeOpacity != null) {
			polyline.setColor(getOptions().getStrokeColor());
		}
		if(opts.strokeWeight != null) {
			polyline.setWidth(opts.getComputedStrokeWeight());
		}
		if(opts.path != null) {
			polyline.setPoints(getPoints(opts.path));
		}
		if(opts.zIndex != null) {
			polyline.setZIndex(opts.zIndex);
		}
		if(opts.click != null) {
			polyline.setClickable(true);
			map.getListeners().setPolyline(polyline.getId(), opts.click);
		}
	}

	protected void updateWrappedBorder(JsonShape.Opts opts) {
		// Recomputed from the merged options when either the stroke weight or the border width
		// changes.
		if(opts.strokeWeight != null || opts.borderWidth != null) {
			border.setWidth(getOptions().getComputedBorderWeight());
		}
		if(opts.strokeOpacity != null || opts.borderColor != null) {
			border.setColor(getOptions().getBorderColor());
		}
		if(opts.path != null) {
			border.setPoints(getPoints(opts.path));
		}
		// The border's own z-index takes precedence. The line's z-index is copied to the border
		// only while the merged options hold no border z-index, so a border z-index that was set
		// is never overwritten.
		if(opts.borderZIndex != null) {
			border.setZIndex(opts.borderZIndex);
		} else if(getOptions().borderZIndex == null && opts.zIndex != null) {
			border.setZIndex(opts.zIndex);
		}
	}

	@Override
	protected void updateWrappedVis() {
		boolean vis = shouldDisplay();
		polyline.setVisible(vis);
		if(border != null){
			border.setVisible(vis);
		}
	}

	public static List<LatLng> getPoints(TrailCoordinates[] coords) {
		ArrayList<LatLng> points = new ArrayList<LatLng>(coords.length);
		for (TrailCoordinates coord : coords) {
			points.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		return points;
	}

	@Override
	protected void addToMapImpl(GoogleMap gmap) {
		JsonShape.Opts opts = getOptions();
		PolylineOptions popts = new PolylineOptions().addAll(getPoints(opts.path));
		if(opts.strokeColor != null || opts.strokeOpacity != null) {
			popts.color(opts.getStrokeColor());
		}
		if(opts.strokeWeight != null) {
			popts.width(opts.getComputedStrokeWeight());
		}
		if(opts.zIndex != null) {
			popts.zIndex(opts.zIndex);
		}
		popts.visible(true);
		// The border is added to the map before the main line.
		if(opts.hasBorder()) {
			addBorderToMap(gmap);
		}
		polyline = gmap.addPolyline(popts);
		if(opts.click != null) {
			polyline.setClickable(true);
			map.getListeners().setPolyline(polyline.getId(), opts.click);
		}
	}

	protected void addBorderToMap(GoogleMap gmap) {
		JsonShape.Opts opts = getOptions();
		PolylineOptions boptions = new PolylineOptions()
				.addAll(getPoints(opts.path))
				.color(opts.getBorderColor())
				.width(opts.getComputedBorderWeight())
				.visible(true);
		if(opts.borderZIndex != null) {
			boptions.zIndex(opts.borderZIndex);
		} else if(opts.zIndex != null) {
			boptions.zIndex(opts.zIndex);
		}
		border = gmap.addPolyline(boptions);
	}

	@Override
	protected boolean isWrap() {
		return polyline != null;
	}

	@Override
	protected boolean canWrap() {
		// Unlike polygons, only a path is required. A hidden line is then not drawn by addToMap,
		// yet addToMap still returns true, and updateVis draws the line later once shouldDisplay
		// holds.
		return getOptions().path != null;
	}

	@Override
	protected boolean shouldDisplay() {
		// Hidden when the options say invisible, or when the current map zoom is outside the zoom
		// range; a missing range counts as every zoom.
		if (!getOptions().isVisible()) {
			return false;
		} else if(!inZoomRange(map.getZoom())) {
			return false;
		} else {
			return true;
		}
	}

}
