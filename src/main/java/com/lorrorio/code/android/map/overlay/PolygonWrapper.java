/*
 * Keeps one map polygon in step with a shape's merged JSON options. The base constructor creates
 * the shape data through initData and passes the first options to update. update then either
 * patches the drawn polygon through updateWrapped, or draws it through addToMapImpl once the shape
 * has paths and is visible. The polygon field also serves as the "wrapped" flag: remove sets it to
 * null, so the next update draws a new polygon.
 */
package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.android.map.bridge.JsonShape;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class PolygonWrapper extends OverlayWrapper {

	/**
	 * Has no initializer, so a polygon assigned by addToMapImpl during the superclass constructor
	 * is kept; a field initializer would run afterwards and reset it to null.
	 */
	protected Polygon polygon;

	public PolygonWrapper(JoulMapActivity map, JsonOverlay data) {
		super(map, data);
	}

	@Override
	public void remove() {
		removePolygonFromMap();
	}

	public void removePolygonFromMap() {
		if(polygon != null) {
			polygon.remove();
			polygon = null;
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

	/**
	 * Applies only the fields present in the incoming delta. Colors are read from the merged
	 * options because color and opacity combine into one value, so a change to either one
	 * recomputes it. polygon must be non-null here, which holds because update calls this only
	 * when isWrap is true.
	 */
	@Override
	protected void updateWrapped(JsonOverlay other) {
		JsonShape.Opts opts = (JsonShape.Opts) other.getOptions();
		if(opts.vis != null) {
			updateWrappedVis();
		}
		if(opts.strokeColor != null || opts.strokeOpacity != null) {
			polygon.setStrokeColor(getOptions().getStrokeColor());
		}
		if(opts.strokeWeight != null) {
			polygon.setStrokeWidth(opts.strokeWeight);
		}
		if(opts.fillColor != null || opts.fillOpacity != null) {
			polygon.setFillColor(getOptions().getFillColor());
		}
		if(opts.paths != null) {
			polygon.setPoints(getPoints(opts.paths));
		}
		if(opts.zIndex != null) {
			polygon.setZIndex(opts.zIndex);
		}
	}

	@Override
	protected void updateWrappedVis() {
		polygon.setVisible(shouldDisplay());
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
		// Callers reach this only after canWrap, so paths is non-null; points keep the array
		// order.
		PolygonOptions popts = new PolygonOptions().addAll(getPoints(opts.paths));
		if(opts.strokeColor != null) {
			popts.strokeColor(getOptions().getStrokeColor());
		}
		if(opts.strokeWeight != null) {
			popts.strokeWidth(opts.strokeWeight);
		}
		if(opts.fillColor != null) {
			popts.fillColor(getOptions().getFillColor());
		}
		if(opts.zIndex != null) {
			popts.zIndex(opts.zIndex);
		}
		// Callers have already checked shouldDisplay, so the polygon is created visible.
		popts.visible(true);
		polygon = gmap.addPolygon(popts);
	}

	@Override
	protected boolean isWrap() {
		return polygon != null;
	}

	@Override
	protected boolean canWrap() {
		// A polygon cannot be built without paths. Unlike polylines, polygons have no zoom-range
		// test in shouldDisplay.
		return getOptions().isVisible() && getOptions().paths != null;
	}

	@Override
	protected boolean shouldDisplay() {
		return getOptions().isVisible();
	}
	
}
