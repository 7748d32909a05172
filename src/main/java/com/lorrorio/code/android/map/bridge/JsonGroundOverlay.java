/*
 * Describes a ground overlay for the map, identified through JsonOverlay by a collection and an
 * id. Its Opts add position, width, z-index, a click callback and per-zoom width ranges to the
 * bitmap options. update merges a later Opts into the current one field by field, keeping old
 * values wherever the new ones are null. create builds the GroundOverlayWrapper for the activity.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.overlay.GroundOverlayWrapper;
import com.lorrorio.code.android.map.overlay.MapOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;

/**
 * Lazy loading instruction for ground overlays.
 * Also removes overlay from given params url.
 */
@SuppressWarnings("unused")
public class JsonGroundOverlay extends JsonOverlay {
	private static final long	serialVersionUID	= 7115619371719088557L;
	
	protected Opts													opts = new Opts();
	
	public JsonGroundOverlay(String col, String id, String url)
	{
		// new String copies both ids before they reach JsonOverlay. The default empty Opts is then
		// replaced by one carrying the url.
		this(new String(col), new String(id));
		opts = new Opts(url);
	}
	
	public JsonGroundOverlay(String col, String id)
	{
		super(col, id);
	}
	
	@Override
	public JsonOpts getOptions() {
		return opts;
	}
	
	public static class Opts extends JsonBitmapOpts {
		private static final long	serialVersionUID	= 6687092863742909787L;
		
		public TrailCoordinates													pos;
		public Float																width;
		public Float																zIndex;
		public String																click;
		public JsonOverlay.ZoomRange[]	zoomRanges;
		
		protected Opts() {}
		protected Opts(String url) {
			super(url);
		}
		
		@Override
		public boolean isValid() {
			// Also valid when only pos, click, width or zIndex is set, so an options object that
			// only moves or resizes the overlay passes. zoomRanges alone does not count.
			return super.isValid() || pos != null || click != null || width != null || zIndex != null;
		}
		
		@Override
		public boolean update(JsonOpts newOpts) {
			Opts n = (Opts) newOpts;
			// The return value comes only from the bitmap options' update. Changes to the fields
			// below never make it true.
			boolean redo = super.update(newOpts);
			if (n.pos!= null)
				pos = n.pos;
			if (n.width != null) {
				width = n.width;
			}
			
			if (n.click != null) {
				click = n.click;
			}
			
			if (n.zIndex != null) {
				zIndex = n.zIndex;
			}
			if (n.zoomRanges != null)
				zoomRanges = n.zoomRanges;
			return redo;
		}
		
		public boolean hasFixedWidth()
		{
			return width != null;
		}
		
		public boolean hasConditionalWidth()
		{
			return zoomRanges != null && zoomRanges.length > 0;
		}
		
		/**
		 * When ranges exist, walks them in order and stops at the first one containing forZoom. If
		 * none contains it, the last range's width is kept. For example, with ranges A (width 50)
		 * then B (width 100), a zoom in A gives 50 and a zoom in neither gives 100. Without ranges
		 * it falls back to width, which may be null.
		 */
		public Float getWidth(Integer forZoom)
		{
			Float w = null;
			if (hasConditionalWidth())
				for (ZoomRange zr : zoomRanges)
				{
					w = zr.width;
					if (zr.contains(forZoom.intValue()))
						break;
				}
			else if (hasFixedWidth())
				w = width;
			return w;
		}

		/**
		 * Largest width over all ranges, whatever the zoom; for example 50, 100 and 80 give 100.
		 * Without ranges it is the fixed width, which may be null.
		 */
		public Float getMaxWidth()
		{
			Float w;
			if (hasConditionalWidth())
			{
				w = null;
				for (ZoomRange zr : zoomRanges)
					if (w == null || w < zr.width)
						w = zr.width;
			}
			else 
				w = width;
			return w;
		}
		
	}
	
	@Override
	public MapOverlay create( JoulMapActivity context ) throws NullException {
		return new GroundOverlayWrapper(context, this);
	}
}
