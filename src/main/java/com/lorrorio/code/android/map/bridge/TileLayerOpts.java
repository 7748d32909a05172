/*
 * Settings for a tile layer identified by id: tile url, zoom limits, tile size, bounds, period and
 * a clear flag. update merges a partial set and returns the resulting clear flag. ready needs an
 * id and a non-empty url. The static clear builds options carrying only the id and clear set to
 * true.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

public class TileLayerOpts implements JsonSpawn, Jsonifiable
{
	private static final long serialVersionUID = -2680722622524647944L;
	public static final int WIDTH_DEFAULT = 256;
	public static final int HEIGHT_DEFAULT = 256;
	
	public String id;
	public String url; 	// e.g. "https://mts{0-1}.googleapis.com/mapslt?z={z}&x={x}&y={y}",
	public Integer maxZoom, minZoom, width, height;
	public TrailCoordinates bounds[];
	public Long period;
	public Boolean clear;

	protected TileLayerOpts() {}

	protected TileLayerOpts(String id) { this.id = id; }
	
	@Override
	public boolean isValid() 
	{
		return (id != null);
	}

	/**
	 * An unset width or height falls back to 256.
	 */
	public int getHeight() { return (height == null ? HEIGHT_DEFAULT : height); }
	public int getWidth() { return (width == null ? WIDTH_DEFAULT : width); }

	/**
	 * Non-null incoming fields overwrite the current ones, and a null argument changes nothing and
	 * returns false. A url that differs from the current one also sets clear to true.
	 */
	public boolean update(TileLayerOpts newOpts)
	{
		if (newOpts == null) return false;

		if (newOpts.url != null && !newOpts.url.equals(url))
		{
			url = newOpts.url;
			this.clear = true;
		}

		if (newOpts.minZoom != null) minZoom = newOpts.minZoom;
		if (newOpts.maxZoom != null) maxZoom = newOpts.maxZoom;
		if (newOpts.period != null) period = newOpts.period;

		if (newOpts.bounds != null)
		{
			bounds = newOpts.bounds;
		}

		if (newOpts.width != null) width = newOpts.width;
		if (newOpts.height != null) height = newOpts.height;
		// An incoming clear is ORed with the current one, so once clear is true an incoming false
		// can't reset it.
		if (newOpts.clear != null) clear = (clear == null ? newOpts.clear : clear | newOpts.clear);

		// Returns the accumulated clear flag, or false when it was never set.
		return (clear == null ? false : clear);
	}

	public boolean ready()
	{
		return (isValid() && url != null && url.length() > 0);
	}

	/**
	 * Both limits are optional and inclusive. Example: minZoom 3 and maxZoom 18 accept 3 and 18
	 * but reject 2.
	 */
	public boolean validZoom(int zoom)
	{
		if (minZoom != null && minZoom > zoom) return false;
		if (maxZoom != null && maxZoom < zoom) return false;
		return true;
	}
	
	public static TileLayerOpts clear(String id)
	{
		TileLayerOpts t = new TileLayerOpts(id);
		t.clear = true;
		return t;
	}		

	@Override
	public String toString()
	{
		return GsonWrapper.get().toJson(this);
	}

	@Override
	public String getTemplateName()
	{
		return this.getClass().getSimpleName();
	}

}
