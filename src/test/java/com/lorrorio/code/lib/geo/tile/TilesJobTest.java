/*
 * Builds a TileTree over a one-degree box around Paris and adds three points. It checks that a
 * point outside the box is refused, that the tree has split, and that area queries and removal
 * return the right items. It then checks Tile and TileCoords round trips through interleaved keys,
 * including a range across the antimeridian.
 */
package com.lorrorio.code.lib.geo.tile;

import static org.junit.Assert.*;

import com.lorrorio.code.lib.geo.hash.BoundingBox;

import java.util.Arrays;
import java.util.HashSet;

import net.gartevan.lib.geo.tile.Tile;
import net.gartevan.lib.geo.tile.TileCoords;

import org.junit.Test;

public class TilesJobTest {

	@Test
	public void treeSplitsAndFindsItemsInArea() {
		TileTree<TileItem.Impl29> tree = TileTree.includingBounds(new BoundingBox(48, 49, 2, 3), (byte) 12, TileItem.Impl29.class);
		TileItem.Impl29 louvre = new TileItem.Impl29(48.861f, 2.336f, 50f), eiffel = new TileItem.Impl29(48.858f, 2.294f, 50f),
				orly = new TileItem.Impl29(48.726f, 2.365f, 50f);
		for (TileItem.Impl29 item : Arrays.asList(louvre, eiffel, orly))
			assertTrue(tree.add(item, 2, (byte) 16));
		// A point far outside the tree's bounds is refused.
		assertFalse(tree.add(new TileItem.Impl29(40.7, -74.0, 50f), 2, (byte) 16));
		assertFalse(tree.isLeaf());
		HashSet<TileItem.Impl29> found = new HashSet<>();
		// The query box 48.85–48.87, 2.28–2.34 holds the Louvre and Eiffel points but not Orly at
		// 48.726.
		tree.get(new TileItem.Impl29(48.85, 48.87, 2.28, 2.34), found);
		assertEquals(new HashSet<>(Arrays.asList(louvre, eiffel)), found);
		assertTrue(tree.remove(louvre));
		found.clear();
		tree.getAll(found);
		assertEquals(new HashSet<>(Arrays.asList(eiffel, orly)), found);

		Tile t = Tile.make(48.858, 2.294, (byte) 12);
		assertEquals(t, Tile.make(t.interleave()));
		assertTrue(Arrays.asList(Tile.get(40, 60, -10, 10, (byte) 6, 0)).containsAll(Arrays.asList(Tile.make(60.0, -10.0, (byte) 6), Tile.make(40.0, 10.0, (byte) 6)))
				&& Arrays.asList(Tile.get(40, 60, 170, -170, (byte) 6, 0)).containsAll(Arrays.asList(Tile.make(60.0, 170.0, (byte) 6), Tile.make(40.0, -170.0, (byte) 6))));
		assertTrue(tree.contains(t.interleave()));
		// 1 and 2 interleaved with 2 bits give 9; TileCoords built from 9 and 2 gives back 1, 2.
		assertEquals(9, TileCoords.interleaveNoPad(1, 2, 2));
		assertEquals(new TileCoords(1, 2), new TileCoords(9L, 2));
	}
}
