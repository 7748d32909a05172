/*
 * Checks the geohash helpers against each other for one point. The three ways of getting a
 * 6-character cell must agree, and the cell must decode near the point. The eight neighbours must
 * each sit one cell away, and the 1 km cover must hold the centre, the neighbours and the box
 * corners. The test ends with a distance comparison between two Earth models and a round trip
 * through TileHasher's packed tile key.
 */
package com.lorrorio.code.lib.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.hash.GeoHash;
import com.lorrorio.code.lib.geo.hash.TileHasher;
import com.lorrorio.code.lib.geo.hash.YetAnotherGeoHasher;
import com.lorrorio.code.lib.geo.matching.GeoIndexTempUtil;

import net.gartevan.lib.geo.e6.EarthE6;

public class GeoHashJobTest {

	@Test
	public void eightNeighboursAndCoverOfAGeohash() {
		SimpleLatLng here = new SimpleLatLng(43.7384f, 7.4246f);
		String cell = GeoUtils.geoHash(here, 6).toBase32();
		// 30 bits gives the same precision as 6 base-32 characters of 5 bits each.
		assertEquals(cell, YetAnotherGeoHasher.toBase32WithBits(43.7384f, 7.4246f, 30));
		assertEquals(cell, GeoIndexTempUtil.geo(here));

		float[] c = YetAnotherGeoHasher.decodeGeohash(cell);
		float h = 180f / (1 << 15), w = 360f / (1 << 15); // a 6-character cell: 15 bits each way
		assertTrue(Math.abs(c[0] - 43.7384f) < h && Math.abs(c[1] - 7.4246f) < w);
		List<String> around = GeoUtils.geohash8neighbors(cell);
		Set<String> offsets = new HashSet<>();
		for (String n : around) {
			float[] d = YetAnotherGeoHasher.decodeGeohash(n);
			// Each neighbour's centre offset divided by the cell size rounds to a whole step, for
			// example 1,0 for the cell directly north.
			offsets.add(Math.round((d[0] - c[0]) / h) + "," + Math.round((d[1] - c[1]) / w));
		}
		assertEquals(Set.of("1,0", "1,1", "0,1", "-1,1", "-1,0", "-1,-1", "0,-1", "1,-1"), offsets);

		// cells covering 1 km around: one of them holds the centre, and all lie within the box grown by a cell
		BoundingBox box = BoundingBox.make(here, 1000);
		// A 1000 m reach on each side gives a 2 km square, so the perimeter is 8000 m within 10.
		assertEquals(8000, box.perimeter(), 10);
		Set<String> cover = GeoUtils.getGeohashes(here, 1000, 6);
		assertTrue(cover.contains(cell) && cover.containsAll(around));
		// A cell centre at the edge of the cover can fall outside the plain box, so the box is
		// grown by h and w before the check.
		box.expand(h, w);
		for (String g : cover) {
			float[] d = YetAnotherGeoHasher.decodeGeohash(g);
			assertTrue(g, box.contains(d[0], d[1]));
		}
		// One cell inward from the grown box's edges lands back on the corners of the 1 km box.
		for (double lat : new double[] {box.getMinLat() + h, box.getMaxLat() - h}) // the corners of the 1 km box
			for (double lon : new double[] {box.getMinLon() + w, box.getMaxLon() - w})
				assertTrue(cover.contains(GeoHash.withCharacterPrecision(lat, lon, 6).toBase32()));
		// A 6-character cell is larger than a 100 m box, so it cannot lie within it.
		assertFalse(GeoHash.fromGeohashString(cell).within(BoundingBox.make(here, 100)));

		// EarthE6 takes degrees times a million; both distance functions must agree within half a
		// metre over this step of roughly 1.3 km.
		assertEquals(EarthE6.meters(43_738_400, 7_424_600, 43_748_400, 7_434_600), FlatSphericalEarth.fastDistance(43.7384f, 7.4246f, 43.7484f, 7.4346f), 0.5);

		TileHasher tiles = new TileHasher();
		// Zoom 15 on both axes; x, y and zoom all read back unchanged from the packed long.
		long tile = tiles.interleave(17_000, 11_000, (byte) 15, (byte) 15, false);
		assertEquals(15, tiles.getZoom(tile));
		assertEquals(17_000, tiles.getX(tile));
		assertEquals(11_000, tiles.getY(tile));
	}
}
