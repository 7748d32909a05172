/*
 * Tests the array-backed primitive and object sets, the long-keyed map and cache, the key/value
 * relation arrays and several small containers. Each is built from literal arrays, then its
 * contents, order and return flags are checked. Sets keep insertion order unless sorted, add
 * reports whether the element was new, and the relation classes keep pairs as indexes into a key
 * set and a value set. The second test checks that sorting and relation lookups use only the first
 * size slots of arrays that have spare room.
 */
package net.gartevan.lib.array.set;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gartevan.lib.array.BooleanDeque;
import net.gartevan.lib.array.IdBiMap;
import net.gartevan.lib.array.ImmuterableArray;
import net.gartevan.lib.array.ImmuterableArraySet;
import net.gartevan.lib.array.MaybeYesNope;
import net.gartevan.lib.array.WrapAroundArray;

import org.junit.Test;

public class CollectionsJobTest {

	@Test
	public void primitiveCollections() {
		ArraySetLong longs = new ArraySetLong();
		// A repeated 5 makes add return false, while addSet returns true because 3 and 9 are new.
		assertTrue(longs.add(5L) && !longs.add(5L) && longs.addSet(new long[] {3, 9, 5}));
		// Insertion order is kept: 5 first, then 3 and 9.
		assertArrayEquals(new long[] {5, 3, 9}, longs.copyOfIds());
		ArraySet<Long>.Cursor cur = longs.new Cursor().reset((short) 3).add(9L); // cursor past the last element finds 9
		assertTrue(!cur.added && cur.i == 2 && longs.size() == 3);
		// copyOf keeps the first three longs, and intersecting with {2, 3, 4, 9} leaves 3 and 9 in
		// order.
		assertArrayEquals(new long[] {3, 9}, ArraySetLong.copyOf(new long[] {1, 3, 9}, 3)
				.intersection(ArraySetLong.wrapAll(new long[] {2, 3, 4, 9})).copyOfIds());
		ArraySetDouble doubles = new ArraySetDouble();
		// The second 2.5 is skipped, so there are 2 elements and 1.5 sits at index 1.
		doubles.addAllDouble(new double[] {2.5, 1.5, 2.5});
		ArraySetShort shorts = ArraySetShort.wrapAll(new short[] {4, 7});
		// On a two-element set, setting index 3 pads index 2 first; then index 1 is overwritten,
		// so 7 gives way to 8.
		shorts.padAndSet(3, (short) 9);
		shorts.padAndSet(1, (short) 8);
		assertTrue(doubles.size() == 2 && doubles.indexOf(1.5) == 1 && shorts.indexOf((short) 9) == 3 && shorts.indexOf((short) 8) == 1);

		// Each value's key is the number its string holds, and values are ordered by that key.
		LongMap<String> map = new LongMap<String>(String.class) {
			public long getId(String v) { return Long.parseLong(v); }
			public int compare(String a, String b) { return Long.compare(getId(a), getId(b)); }
		};
		for (String s : new String[] {"30", "10", "20", "25"}) map.add(s);
		// The unsorted values are merged in, and the keys still come out sorted as 5, 10, 20, 25,
		// 27, 30.
		map.insertUnsortedSetOfValues(Arrays.asList("5", "27"));
		assertArrayEquals(new long[] {5, 10, 20, 25, 27, 30}, map.getKeys());
		assertArrayEquals(new String[] {"10", "27"}, map.getValuesFromSortedKeys(ArraySetLong.wrapAll(new long[] {10, 27})));
		LongToLongCache cache = new LongToLongCache(4);
		// Setting 10 a second time replaces 1 with 11 in the same slot.
		cache.set(20, 2); cache.set(10, 1); cache.set(30, 3); cache.set(10, 11);
		assertEquals(11, cache.getValue(cache.getIndex(10)));
		assertEquals(3, cache.getValue(cache.getIndex(30)));
		cache.set(40, 4); cache.set(50, 5); // full: the highest id takes the last slot
		assertEquals(5, cache.getValue(cache.getIndex(50)));
		// Clearing 20 makes it unfindable while 10 and 50 keep their values.
		cache.clear(cache.getIndex(20));
		assertTrue(cache.getIndex(20) < 0 && cache.getValue(cache.getIndex(10)) == 11 && cache.getValue(cache.getIndex(50)) == 5);

		ManyToOneArray<String, String> countries = new ManyToOneArray<>(new ArraySetStringNotNullable(4), new ArraySetStringNotNullable(4));
		countries.put("paris", "fr"); countries.put("roma", "it"); countries.put("lyon", "fr");
		assertEquals("fr", countries.getValue("lyon"));
		// Keys for "fr" come back in insertion order, paris then lyon.
		assertArrayEquals(new Object[] {"paris", "lyon"}, countries.getKeysForValue("fr").unwrap(false));
		// Counts follow value order: fr has two cities, it has one.
		assertArrayEquals(new short[] {2, 1}, countries.count());
		Map<String, String> asMap = new HashMap<>(countries.new AsMap());
		assertEquals("it", asMap.get("roma"));
		// The two index sets pair each side: key 0 "fr" goes to value index 1 "paris", and key 1
		// "it" goes to value index 0 "roma".
		OneToOneBiArray<String, String> capitals = new OneToOneBiArray<>(ArraySetStringNotNullable.wrapAll(new String[] {"fr", "it"}),
				ArraySetStringNotNullable.wrapAll(new String[] {"roma", "paris"}), ArraySetShort.wrapAll(new short[] {1, 0}), ArraySetShort.wrapAll(new short[] {1, 0}));
		assertEquals("it", capitals.getKey("roma"));
		assertEquals("paris", capitals.getValue("fr"));
		ManyToManyArray<String, String> langs = new ManyToManyArray<>(new ArraySetStringNotNullable(2), new ArraySetStringNotNullable(2));
		langs.new Editor().addKeyValue("ch", "de").addKeyValue("ch", "fr").addKeyValue("be", "fr");
		List<String> got = new ArrayList<>();
		// Key index 0 ("ch") has values de and fr; value index 1 ("fr") has keys ch and be.
		for (String s : langs.new ValueOfKeyterable(0)) got.add(s);
		for (String s : langs.new KeyOfValueTerable(1)) got.add(s);
		assertEquals(Arrays.asList("de", "fr", "ch", "be"), got);
		ManyLongToManyLong ml = ManyLongToManyLong.unsafeAndInverse(ArraySetLong.wrapAll(new long[] {100, 200}), ArraySetLong.wrapAll(new long[] {7, 8}),
				ArraySetInt.wrapAll(new int[] {0x10000, 0x00001, 0x10001})); // as ManyToManyArray.rel: value index high, key index low
		assertArrayEquals(new long[] {100, 200}, ml.getKeys(8).copyOfIds());
		assertArrayEquals(new long[] {7, 8}, ml.getValues(200).copyOfIds());

		IdBiMap<String> ids = new IdBiMap<>(new long[0], new String[0], 0, 3);
		// After 4 is removed only 6 is left, and get on the removed id returns null.
		ids.put(4, "four"); ids.put(6, "six"); ids.remove(4);
		assertTrue(ids.size() == 1 && "six".equals(ids.get(6)) && ids.get(4) == null);
		BooleanDeque bools = BooleanDeque.wrapAll(new boolean[] {true, false});
		// As the assertions show, setUnsafe returns true only when the stored flag changes: index
		// 1 goes false to true, index 0 was already true.
		assertTrue(bools.setUnsafe(1, true) && !bools.setUnsafe(0, true) && "[true, true]".equals(bools.toString()));
		WrapAroundArray<String> ring = new WrapAroundArray<>(3);
		// The capacity is 3, so the fourth add pushes out "a".
		for (String s : new String[] {"a", "b", "c", "d"}) ring.add(s);
		assertEquals("[b, c, d]", ring.toString());
		assertEquals("d", ring.getLast());
		ImmuterableArraySet<String> iset = new ImmuterableArraySet<>(2);
		// The capacity is 2: a duplicate is refused, and so is a third distinct value once the set
		// is full.
		assertTrue(iset.add("x") && !iset.add("x") && iset.add("y") && !iset.add("z"));
		Map<String, Integer> m = new HashMap<>();
		m.put("a", 1); m.put("c", 3);
		// Keys are looked up in array order and the missing "b" is skipped, giving 3 then 1.
		assertArrayEquals(new Object[] {3, 1}, ImmuterableArray.extractNotNull(m, new String[] {"c", "b", "a"}).toArray());
		MaybeYesNope yn = new MaybeYesNope(1);
		// yes(5) after no(5) leaves 5 set but not yes, so the first answer stands; 99 lies past
		// the size given and reads as unset.
		yn.no(5); yn.yes(5); yn.yes(2);
		assertTrue(yn.isSet(5) && !yn.isYes(5) && yn.isYes(2) && !yn.isSet(3) && !yn.isSet(99));
	}

	@Test
	public void roomySetsSortAndRelateOnlyTheirSizeAndBiArrayFindsKeys() {
		ArraySetString strs = new ArraySetStringNotNullable(8);
		strs.addAll(new String[] {"c", "a", "b"});
		// wrap(array, 3) counts only three slots, so the trailing 0 or null takes no part in
		// sorting.
		assertTrue(ArraySetLong.wrap(new long[] {40, 10, 20, 0}, 3).sort().equals(new long[] {10, 20, 40})
				&& ArraySetInt.wrap(new int[] {40, 10, 20, 0}, 3).sort().equals(new int[] {10, 20, 40})
				&& ArraySetShort.wrap(new short[] {40, 10, 20, 0}, 3).sort().equals(new short[] {10, 20, 40})
				&& ArraySetOf.wrap(new String[] {"c", "a", "b", null}, 3).sort().equals(new String[] {"a", "b", "c"})
				&& strs.sort().equals(new String[] {"a", "b", "c"}));
		// The relation array has room for 8 but size 1, so only its first int (key index 0, value
		// index 0) counts.
		ManyLongToManyLong ml = new ManyLongToManyLong(ArraySetLong.wrapAll(new long[] {7}), ArraySetLong.wrapAll(new long[] {100}), ArraySetInt.wrap(new int[8], 1));
		assertTrue(ml.getValues(7).size() == 1 && ml.getKeys(100).size() == 1 && ml.getKeyIndexes(100).size() == 1
				&& ManyLongToManyLong.inverse(ml.relations).size() == 1);
		OneToOneBiArray<String, String> capitals = new OneToOneBiArray<>(new ArraySetStringNotNullable(2), new ArraySetStringNotNullable(3));
		// Putting "it" again with milano replaces roma, which then has no key.
		capitals.put("fr", "paris"); capitals.put("it", "roma"); capitals.put("it", "milano");
		assertEquals("it", capitals.getKey("milano"));
		assertNull(capitals.getKey("roma"));
	}
}
