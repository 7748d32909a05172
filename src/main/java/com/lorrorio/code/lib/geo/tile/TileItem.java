package com.lorrorio.code.lib.geo.tile;

import net.gartevan.lib.geo.tile.Tile;

/**
 * Règle:
 * Les items sont comparés aux tiles de l'arbre à travers des tiles absolues de zoom 29
 * (de 0 à 29 avec 0 le monde entier).
 * 
 * La recherche s'arrête à la première feuille trouvée, où les items sont recoupés avec la zone cherchée.
 */
public interface TileItem
{	
	public int getWeight();
	public boolean intersects(Impl29 absTile);
	public boolean intersects(Tile tile);
	
	/**
	 * Bounds are inclusive tile indices at zoom 29, with 2^29 = 536,870,912 tiles per side. For
	 * example, W = 0 gives xmin = 268,435,456.
	 */
	public static class Impl29 implements TileItem
	{
		public int xmin,xmax,ymin,ymax;
		
		public Impl29(double S, double N, double W, double E)
		{
			xmin = Tile.safeX((int) (((W + 180.0) / 360.0) * (1 << 29)), 1 << 29);
			xmax = Tile.safeX((int) (((E + 180.0) / 360.0) * (1 << 29)), 1 << 29);
			ymin = Tile.safeY(Tile.latToTile(N,(byte)29), 1 << 29);
			ymax = Tile.safeY(Tile.latToTile(S,(byte)29), 1 << 29);
		}
		/**
		 * Relative tile is allocated with the given precision in meter
		 * @param lat
		 * @param lon
		 * @param precision
		 */
		public Impl29(double lat, double lon, float precision)
		{
			double latRad = Math.toRadians(lat);
			double cosLat = Math.cos(latRad);
			
			// precision as an angle on the earth radius, widened by 1/cos(lat) for the longitude
			double dist = precision / 6371009.0;
			// 100 m is about 0.0009° of latitude. At lat 60°, cos = 0.5, so deltaLon is about
			// 0.0018°.
			double deltaLon = Math.toDegrees(precision / (cosLat * 6371009.0));

			double minLon = lon - deltaLon;
			double maxLon = lon + deltaLon;						
			double minLatRad = latRad - dist;
			double maxLatRad = latRad + dist;
			
			xmin = Tile.safeX((int) (((minLon + 180.0) / 360.0) * (1 << 29)), 1 << 29);
			xmax = Tile.safeX((int) (((maxLon + 180.0) / 360.0) * (1 << 29)), 1 << 29);
			ymin = Tile.safeY(Tile.latRadToTile(maxLatRad,(byte)29), 1 << 29);
			ymax = Tile.safeY(Tile.latRadToTile(minLatRad,(byte)29), 1 << 29);
		}

			
		@Override
		public boolean intersects(Tile tile)
		{
			return this.intersects(tile.x,tile.y,tile.zoom);
		}
		
		/**
		 * zoom must be at most 29. A tile at zoom z spans 2^(29-z) indices per axis: zoom 28 with
		 * x = 3 covers 6 to 7.
		 */
		public boolean intersects(int x, int y, byte zoom)
		{
			int zoomDiff = 29-zoom;
			return ((x << zoomDiff) <= xmax && (((x + 1) << zoomDiff)-1) >= xmin && 
					(y << zoomDiff) <= ymax && (((y + 1) << zoomDiff)-1) >= ymin);
		}
		
		
		/**
		 * True only when the tile lies wholly inside the bounds, which lets TileTree.get take a
		 * whole subtree.
		 */
		public boolean contains(Tile tile)
		{
			int zoomDiff = 29-tile.zoom;
			return ((tile.x << zoomDiff) >= xmin && (((tile.x + 1) << zoomDiff)-1) <= xmax && 
					(tile.y << zoomDiff) >= ymin && (((tile.y + 1) << zoomDiff)-1) <= ymax);
		}
		
		@Override
		public boolean intersects(Impl29 tile)
		{
			// Bounds are inclusive, so touching edges count as overlap.
			return (this.xmin <= tile.xmax && this.xmax >= tile.xmin && this.ymin <= tile.ymax && this.ymax >= tile.ymin);
		}

		
		@Override
		public String toString()
		{
			return "Impl29 [xmin=" + xmin + ", xmax=" + xmax + ", ymin=" + ymin + ", ymax=" + ymax + "]";
		}

		@Override
		public int getWeight()
		{
			// Each item counts once toward TileTree's split threshold.
			return 1;
		}

	}
}
