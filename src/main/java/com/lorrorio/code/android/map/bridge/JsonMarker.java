/*
 * Describes a marker overlay: its collection and id from JsonOverlay, plus an Opts with position,
 * title text, drag and click callback names and icon options. Opts.update first runs the icon and
 * base merges, then applies the marker fields. create hands the whole marker to a MarkerWrapper.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.overlay.MarkerWrapper;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;

public class JsonMarker extends JsonOverlay
{
	private static final long serialVersionUID = -4101462090491893814L;

	public static class Opts extends JsonBitmapOpts
	{
		private static final long serialVersionUID = 6174773732601997063L;

		public String title, desc;
		public TrailCoordinates pos;
		public Boolean draggable, flat;
		public Integer zIndex, titleVis;
		public String click, dragStart, dragEnd, titleClick;

		protected Opts()
		{
		}

		protected Opts(String url)
		{
			super(url);
		}

		@Override
		public boolean isValid()
		{
			return super.isValid() || title != null || desc != null || pos != null || click != null
					|| draggable != null || dragStart != null || dragEnd != null || titleClick != null
					|| titleVis != null || flat != null || zIndex != null;
		}

		/**
		 * Casts the argument to marker Opts, so options from another overlay kind throw
		 * ClassCastException. A non-null incoming field overwrites the current one, and a null one
		 * keeps it. The returned flag comes only from the superclass chain, which here ends in
		 * JsonOpts returning false.
		 */
		@Override
		public boolean update(JsonOpts opts)
		{
			Opts newOpts = (Opts) opts;

			boolean changedBounds = super.update(opts);

			if (newOpts.pos != null)
			{
				pos = newOpts.pos;
			}

			if (newOpts.title != null)
			{
				title = newOpts.title;
			}

			if (newOpts.desc != null)
			{
				desc = newOpts.desc;
			}

			// titleVis uses the same codes as vis: positive shows, zero hides, negative toggles.
			// Example: current 1 with incoming -1 becomes 0. Current null with incoming -1 becomes
			// 1.
			if (newOpts.titleVis != null)
			{
				if (newOpts.titleVis > 0)
				{
					titleVis = 1;
				}
				else if (newOpts.titleVis == 0)
				{
					titleVis = 0;
				}
				else // toggle
				{
					if (titleVis != null && titleVis > 0)
					{
						titleVis = 0;
					}
					else
					{
						titleVis = 1;
					}
				}
			}
			if (newOpts.flat != null)
			{
				flat = newOpts.flat;
			}

			if (newOpts.click != null)
			{
				click = newOpts.click;
			}

			if (newOpts.draggable != null)
			{
				draggable = newOpts.draggable;
			}

			if (newOpts.dragStart != null)
			{
				dragStart = newOpts.dragStart;
			}

			if (newOpts.dragEnd != null)
			{
				dragEnd = newOpts.dragEnd;
			}

			if (newOpts.titleClick != null)
			{
				titleClick = newOpts.titleClick;
			}

			if (newOpts.zIndex != null)
			{
				zIndex = newOpts.zIndex;
			}

			return changedBounds;
		}

		/**
		 * A null draggable counts as false.
		 */
		public boolean isDraggable() {
			return (draggable != null && draggable);
		}
	}

	/**
	 * Starts as an empty Opts, so getOptions is non-null after the two-argument constructor too.
	 */
	protected Opts opts = new Opts();

	/**
	 * Copies col and id into new String objects, then replaces the default empty Opts with one
	 * that carries the icon url.
	 */
	public JsonMarker(String col, String id, String url)
	{
		this(new String(col), new String(id));
		opts = new Opts(url);
	}

	public JsonMarker(String col, String id)
	{
		super(col, id);
	}

	@Override
	public Opts getOptions()
	{
		return opts;
	}

	@Override
	public MarkerWrapper create(JoulMapActivity activity)
	{
		return new MarkerWrapper(activity, this);
	}
}
