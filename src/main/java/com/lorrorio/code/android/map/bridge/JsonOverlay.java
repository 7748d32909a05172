/*
 * Base for overlays exchanged as JSON: each has a collection name, an id and an options object
 * supplied by the subclass. JsonOpts carries opacity, visibility and an optional zoom range, and
 * merges partial updates into the current values. JsonBitmapOpts adds icon source, size, offset,
 * anchor and scale fields and can scale them by screen density. Subclasses provide getOptions and
 * create, which builds the MapOverlay for a map activity.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.overlay.MapOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

public abstract class JsonOverlay implements JsonSpawn
{
	private static final long serialVersionUID = 2785362717453977743L;

	public static class ZoomRange implements JsonSpawn
	{
		private static final long serialVersionUID = 3891454344852965578L;
		public Float min, max, range, width;

		protected ZoomRange()
		{
		}

		@Override
		public boolean isValid()
		{
			return
					// at least one bound; a range only goes with a single bound
					((min != null || max != null) && (range == null || (min == null || max == null)));
		}

		/**
		 * With min set, a zoom below min fails, and if range is set the zoom must be under min +
		 * range. Example: min 10 with range 2 accepts 10 up to, but not including, 12. With only
		 * max and a range, the zoom must exceed max - range. Without a range, both bounds are
		 * inclusive.
		 */
		public boolean contains(float zoom)
		{
			if (min != null)
			{
				if (zoom < min)
				{
					return false;
				}

				if (range != null)
				{
					return zoom < (min + range);
				}
			}

			if (max != null)
			{
				if (zoom > max)
				{
					return false;
				}

				if (range != null)
				{
					return zoom > (max - range);
				}
			}

			return true;
		}
	}

	public abstract static class JsonOpts implements JsonSpawn
	{
		private static final long serialVersionUID = 934750383454302632L;
		public Float opacity;
		public Integer vis;
		public ZoomRange zoomRange;

		/**
		 * A missing vis means visible.
		 */
		public boolean isVisible()
		{
			return (vis == null ? true : vis > 0);
		}

		@Override
		public boolean isValid()
		{
			return
				(vis != null || opacity != null
						|| (zoomRange != null && zoomRange.isValid()));
		}

		/**
		 * Null fields in newOpts leave the current values untouched. A non-null zoomRange replaces
		 * the whole range object rather than merging its min and max. Returns false, and the
		 * subclasses pass this result on.
		 */
		public boolean update(JsonOpts newOpts)
		{
			if (newOpts.opacity != null && !newOpts.opacity.equals(opacity))
			{
				opacity = newOpts.opacity;
			}

			if (newOpts.vis != null)
			{
				updateVis(newOpts.vis);
			}

			if (newOpts.zoomRange != null)
			{
				zoomRange = newOpts.zoomRange;
			}

			return false;
		}

		/**
		 * Stores only 0 or 1: zero hides, any positive value shows, and any negative value flips
		 * the current state. Because an unset vis counts as visible, a first toggle hides.
		 */
		public void updateVis(int newVis)
		{
			if (newVis == 0)
			{
				vis = 0;
			}
			else if (newVis > 0)
			{
				vis = 1;
			}
			else // toggle
			{
				if (isVisible())
				{
					vis = 0;
				}
				else
				{
					vis = 1;
				}
			}
		}

		public String error, success;

		/**
		 * JSON longer than 100 characters is cut to its first 93 characters plus an ellipsis and
		 * four spaces, exactly 100 in total.
		 */
		@Override
		public String toString()
		{
			String json = GsonWrapper.get().toJson(this);
			if (json.length() > 100)
			{
				json = json.substring(0, 93) + "...    ";
			}
			
			return json;
		}
	}

	public static abstract class JsonBitmapOpts extends JsonOpts
	{
		private static final long serialVersionUID = 8442223883755659875L;
		public String url;
		public Integer ox, oy, w, h, ax, ay, scaleW, scaleH;

		protected JsonBitmapOpts()
		{
		}

		protected JsonBitmapOpts(String url)
		{
			this.url = url;
		}

		public boolean hasIconOpts()
		{
			return (url != null) || w != null || h != null || ox != null || oy != null
					|| scaleH != null || scaleW != null;
		}

		public boolean hasAnchorOpts()
		{
			return (ax != null || ay != null);
		}

		/**
		 * Divides the anchor pixel ax by the width, or by scaleW when w is unset, to get a
		 * fraction of the icon. Example: ax 16 with w 32 gives 0.5. Without ax or a size, the
		 * default is 0.5, the horizontal centre.
		 */
		public float getAnchorX()
		{
			Integer size = (w != null) ? w : scaleW;
			return ((ax != null && size != null) ? ((float) ax / (float) size) : 0.5f);
		}

		/**
		 * Works like getAnchorX, but vertically and with a default of 1.0, the bottom edge.
		 * Example: ay 24 with h 48 gives 0.5.
		 */
		public float getAnchorY()
		{
			Integer size = (h != null) ? h : scaleH;
			return ((ay != null && size != null) ? ((float) ay / (float) size) : 1.0f);
		}

		@Override
		public boolean isValid()
		{
			return super.isValid() || hasIconOpts() || hasAnchorOpts();
		}

		@Override
		public boolean update(JsonOpts newOpts)
		{
			JsonBitmapOpts newIconOpts = (JsonBitmapOpts) newOpts;

			boolean changedBounds = super.update(newOpts);

			if (newIconOpts.url != null)
			{
				url = newIconOpts.url;
			}

			if (newIconOpts.w != null)
			{
				w = newIconOpts.w;
			}

			if (newIconOpts.h != null)
			{
				h = newIconOpts.h;
			}

			if (newIconOpts.ox != null)
			{
				ox = newIconOpts.ox;
			}

			if (newIconOpts.oy != null)
			{
				oy = newIconOpts.oy;
			}

			if (newIconOpts.ax != null)
			{
				ax = newIconOpts.ax;
			}

			if (newIconOpts.ay != null)
			{
				ay = newIconOpts.ay;
			}

			if (newIconOpts.scaleW != null)
			{
				scaleW = newIconOpts.scaleW;
			}

			if (newIconOpts.scaleH != null)
			{
				scaleH = newIconOpts.scaleH;
			}

			return changedBounds;
		}

		/**
		 * Multiplies each set pixel field by density and truncates toward zero, so 15 at density
		 * 1.5 becomes 22. The url is untouched. Each call scales again, so calling twice applies
		 * the density twice.
		 */
		public void density(float density)
		{
			if (w != null)
			{
				w = (int) (w * density);
			}

			if (h != null)
			{
				h = (int) (h * density);
			}

			if (ox != null)
			{
				ox = (int) (ox * density);
			}

			if (oy != null)
			{
				oy = (int) (oy * density);
			}

			if (ax != null)
			{
				ax = (int) (ax * density);
			}

			if (ay != null)
			{
				ay = (int) (ay * density);
			}

			if (scaleW != null)
			{
				scaleW = (int) (scaleW * density);
			}

			if (scaleH != null)
			{
				scaleH = (int) (scaleH * density);
			}
		}

		public void clearURL()
		{
			this.url = null;
		}
	}

	public String col, id;

	/**
	 * Options may be absent, but if present they must carry at least one field.
	 */
	@Override
	public boolean isValid()
	{
		return col != null && id != null && (getOptions() == null || getOptions().isValid());
	}

	protected JsonOverlay()
	{
	}

	public JsonOverlay(String col, String id)
	{
		this.col = col;
		this.id = id;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "(" + col + "," + id + "): " + String.valueOf(getOptions());
	}

	public abstract JsonOpts getOptions();

	/**
	 * Throws NullException when no overlay can be built from the options.
	 */
	public abstract MapOverlay create(JoulMapActivity activity) throws NullException;
}
