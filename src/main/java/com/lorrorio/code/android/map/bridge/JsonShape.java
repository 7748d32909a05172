/*
 * Describes a circle, polyline or polygon overlay, its styling and an optional border drawn around
 * it. Opts merges partial updates, converts colour strings and opacities into ARGB ints, and
 * scales stroke widths by the current web-view activity's density. create picks the wrapper by
 * checking for a circle, then a polyline, then a polygon.
 */
package com.lorrorio.code.android.map.bridge;

import android.app.Activity;
import android.graphics.Color;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.overlay.CircleWrapper;
import com.lorrorio.code.android.map.overlay.MapOverlay;
import com.lorrorio.code.android.map.overlay.PolygonWrapper;
import com.lorrorio.code.android.map.overlay.PolylineWrapper;
import com.lorrorio.code.android.web.JoulWebViewActivity;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import net.gartevan.android.control.UIState;

public class JsonShape extends JsonOverlay
{
	private static final long serialVersionUID = 4725230632181355704L;

	public static class Opts extends JsonOpts
	{
		private static final long serialVersionUID = -3382588652627126487L;

		public Integer zIndex, strokeWeight;
		public String strokeColor, fillColor, click;
		public Float strokeOpacity, fillOpacity;
		public TrailCoordinates center;
		public Float radius;
		public TrailCoordinates path[], paths[];

		public String borderColor;
		public Integer borderWidth, borderZIndex;

		@Override
		public boolean isValid()
		{
			return super.isValid() || center != null || radius != null
					|| isPolyline() || isPolygon() || strokeColor != null
					|| fillColor != null || strokeWeight != null || strokeOpacity != null
					|| fillOpacity != null || borderColor != null || borderZIndex != null
					|| borderWidth != null;
		}

		public boolean isPolygon()
		{
			return (paths != null);
		}

		public boolean isCircle() {
			return (center != null && radius != null);
		}

		public boolean isPolyline() {
			return (path != null);
		}

		public boolean hasBorder()
		{
			return (borderWidth != null && borderWidth > 0 && borderColor != null);
		}

		/**
		 * True when an update carries any field that changes the border's look or path.
		 * strokeWeight counts because the border's width is derived from it.
		 */
		public boolean hasBorderUpdate()
		{
			return (borderWidth != null || borderColor != null || borderZIndex != null
					|| strokeWeight != null || strokeOpacity != null || path != null);
		}
		
		/**
		 * Merges the shape fields before the base opacity, vis and zoomRange. A non-null incoming
		 * field overwrites, a null one keeps the current value, and geometry arrays are replaced
		 * whole. No field that is already set is ever cleared.
		 */
		@Override
		public boolean update(JsonOpts newOpts)
		{
			Opts newShapeOpts = (Opts) newOpts;
			if (newShapeOpts.zIndex != null)
			{
				zIndex = newShapeOpts.zIndex;
			}

			if (newShapeOpts.strokeColor != null)
			{
				strokeColor = newShapeOpts.strokeColor;
			}

			if (newShapeOpts.fillColor != null)
			{
				fillColor = newShapeOpts.fillColor;
			}

			if (newShapeOpts.strokeWeight != null)
			{
				strokeWeight = newShapeOpts.strokeWeight;
			}

			if (newShapeOpts.strokeOpacity != null)
			{
				strokeOpacity = newShapeOpts.strokeOpacity;
			}

			if (newShapeOpts.fillOpacity != null)
			{
				fillOpacity = newShapeOpts.fillOpacity;
			}

			if (newShapeOpts.center != null)
			{
				center = newShapeOpts.center;
			}

			if (newShapeOpts.radius != null)
			{
				radius = newShapeOpts.radius;
			}

			if (newShapeOpts.path != null)
			{
				path = newShapeOpts.path;
			}

			if (newShapeOpts.borderWidth != null)
			{
				borderWidth = newShapeOpts.borderWidth;
			}

			if (newShapeOpts.borderColor != null)
			{
				borderColor = newShapeOpts.borderColor;
			}

			if (newShapeOpts.borderZIndex != null)
			{
				borderZIndex = newShapeOpts.borderZIndex;
			}

			if (newShapeOpts.paths != null)
			{
				paths = newShapeOpts.paths;
			}

			if (newShapeOpts.click != null)
			{
				click = newShapeOpts.click;
			}

			// Returns the base result, which is false.
			return super.update(newOpts);
		}

		@Override
		public String toString()
		{
			return GsonWrapper.get().toJson(this);
		}

		/**
		 * Defaults to transparent when no fill colour is given.
		 */
		public int getFillColor()
		{
			return computeColor(fillColor, fillOpacity, Color.TRANSPARENT);
		}
		
		public int getStrokeColor()
		{
			return computeColor(strokeColor, strokeOpacity, Color.BLACK);
		}
		
		/**
		 * The border reuses the stroke opacity; it has no opacity of its own.
		 */
		public int getBorderColor()
		{
			return computeColor(borderColor, strokeOpacity, Color.TRANSPARENT);
		}
		
		/**
		 * Color.parseColor throws IllegalArgumentException on an unrecognised string. A given
		 * alpha replaces the colour's own alpha, scaled from 0..1 to 0..255 and truncated, so 0.5
		 * gives 127. A colour equal to fully transparent keeps alpha 0, so an opacity can't make
		 * it visible.
		 */
		public int computeColor(String colorStr, Float alpha, int defaultColor)
		{
			int color = defaultColor;
			if (colorStr != null) color = Color.parseColor(colorStr);
			if (alpha != null && color != Color.TRANSPARENT) {
				color = Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
			}
			return color;
		}

		/**
		 * Uses the density only when the current activity is a JoulWebViewActivity, otherwise 1.0.
		 * A weight of 3 stays 3.0 at 1.0 and becomes 6.0 at density 2.0. Null in gives null out.
		 */
		public Float computeWeight(Integer weightInt)
		{
			if (weightInt == null) {
				return null;
			}

			float density = 1.0f;
			Activity activity = UIState.current().orNull();
			if (activity instanceof JoulWebViewActivity)
			{
				density = ((JoulWebViewActivity)activity).getDensity();
			}

			return density * weightInt;
		}
		
		public Float getComputedStrokeWeight() {
			return computeWeight(strokeWeight);
		}
		
		/**
		 * The border line is the stroke plus borderWidth on each side. Example: stroke 4 and
		 * border 2 give 8 before density. Returns null without a stroke weight or without a
		 * positive border width.
		 */
		public Float getComputedBorderWeight()
		{
			if (strokeWeight == null || borderWidth == null || borderWidth <= 0) {
				return null;
			}
			int border = strokeWeight + (2 * borderWidth);
			return computeWeight(border);
		}		
	}

	/**
	 * Null only after the no-argument constructor.
	 */
	protected Opts opts;

	@Override
	public Opts getOptions()
	{
		return opts;
	}

	/**
	 * Unlike the base check, the options don't have to carry any field.
	 */
	@Override
	public boolean isValid()
	{
		return col != null && id != null;
	}

	public JsonShape(String col, String id)
	{
		super(col, id);
		opts = new Opts();
	}

	protected JsonShape()
	{
	}

	/**
	 * A circle needs both center and radius. A null options object, or options with no geometry,
	 * throw NullException. When several geometries are set, the first check that matches wins.
	 */
	@Override
	public MapOverlay create(JoulMapActivity activity) throws NullException
	{
		if (opts == null)
		{
			throw new NullException();
		}
		if (opts.isCircle())
		{
			return new CircleWrapper(activity, this);
		}
		else if (opts.isPolyline())
		{
			return new PolylineWrapper(activity, this);
		}
		else if (opts.isPolygon())
		{
			return new PolygonWrapper(activity, this);
		}

		throw new NullException();
	}
}
