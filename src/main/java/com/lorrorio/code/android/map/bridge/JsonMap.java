/*
 * Holds one map command: camera settings (center, bounds, zoom, pan), map type, traffic flag and
 * callback strings. needUpdateCamera reports whether any camera field is set, and isValid accepts
 * a command that sets camera, type or traffic. composeWithPrevious fills unset center, bounds and
 * zoom from an earlier command and returns this same instance.
 */
package com.lorrorio.code.android.map.bridge;

import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

public class JsonMap implements JsonSpawn, Jsonifiable {
	private static final long serialVersionUID = -1146404019389705863L;

	public Integer type;

	/**
	 * A single bounds coordinate doesn't count; at least two are needed. A pan of exactly 0.0 on
	 * both axes counts as no pan.
	 */
	public boolean needUpdateCamera()
	{
		return center != null || (bounds != null && bounds.length > 1) || zoom != null
				|| panX != 0.0f || panY != 0.0f;
	}

	public Boolean traffic;
	public Integer zoom;
	public TrailCoordinates center;
	public float panX;
	public float panY;
	public TrailCoordinates bounds[];

	public String success;
	public String drag, getZoom, getBounds, getCenter;

	@Override
	public boolean isValid()
	{
		return (needUpdateCamera() || type != null || traffic != null);
	}

	/**
	 * Only center, bounds and zoom are inherited, and only where this command left them null. Pan,
	 * type and traffic are never carried over. A null previous returns this unchanged.
	 */
	public JsonMap composeWithPrevious(JsonMap previous)
	{
		if (previous != null)
		{
			if ((previous.center != null) && (this.center == null))
			{
				this.center = previous.center;
			}

			if ((previous.bounds != null) && this.bounds == null)
			{
				this.bounds = previous.bounds;
			}

			if (previous.zoom != null && this.zoom == null)
			{
				this.zoom = previous.zoom;
			}
		}

		return this;
	}

	@Override
	public String getTemplateName()
	{
		return "MapControls";
	}
}
