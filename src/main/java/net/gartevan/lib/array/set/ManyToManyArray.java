/*
 * Stores many-to-many links between keys and values as ints in relations, each holding the value
 * index in the upper and the key index in the lower 16 bits, on top of the key and value sets from
 * KeyValueArray. Reading goes through the iterators, which scan relations for a matching half and
 * map the other half back to an object. Writing goes through Editor, whose cursors on the key,
 * value and relation sets add entries and link their positions. The someIndex overrides let
 * KeyValueArray walk positions in relations.
 */
package net.gartevan.lib.array.set;

import java.util.Iterator;

import net.gartevan.lib.array.FindIterator;

/**
 * Regular maps keep track of which objects are in them so they can prevent
 * duplicate objects; sometimes all we need is to know which value belongs
 * to a key, by linking their indexes together. This is what this does.
 * A relation holds the key index in the lower and the value index in the upper 16 bits.
 */
@Deprecated
public class ManyToManyArray<KEY, VALUE> extends KeyValueArray<KEY, VALUE> {

	/**
	 * Entries cannot be added as a plain pair here; links are made through Editor.
	 */
	@Override
	public VALUE put(KEY key, VALUE value) {
		throw new UnsupportedOperationException();
	}

	public VALUE getValueOf(int rel) {
		int valindex = ManyToManyArray.getValueIndexOf(rel);
		return val.getImpl(valindex);
	}

	/**
	 * Uses this class's keyMask, which keeps the lower 16 bits where the key index sits.
	 */
	public KEY getKeyOf(int rel) {
		int keyindex = rel & keyMask;
		return key.getImpl(keyindex);
	}

	/**
	 * For each key index this scans all relations, so the cost grows with keys times relations.
	 */
	@Override
	public String toString() {

		StringBuffer buff = new StringBuffer();

		for (int keyIndex = 0; keyIndex < key.size; keyIndex++) {
			KEY keyItem = key.get(keyIndex);
			for (VALUE value : new ValueOfKeyterable(keyIndex)) {
				buff.append(keyItem).append("\t->\t").append(value).append("\n");
			}
		}

		return buff.toString();

	}

	private static final long serialVersionUID = 1;
	private static final int valMask = 0xffff0000;
	private static final int keyMask = 0x0000ffff;

	public final ArraySetInt relations;

	/**
	 * Relations start with the larger of the two set capacities.
	 */
	public ManyToManyArray(ArraySet<KEY> keys, ArraySet<VALUE> vals) {
		super(keys, vals);
		int cap = Math.max(keys.capacity(), vals.capacity());
		this.relations = new ArraySetInt(cap);
	}

	public ManyToManyArray(ArraySet<KEY> keys, ArraySet<VALUE> vals, ArraySetInt relations) {
		super(keys, vals);
		this.relations = relations;
	}

	@Override
	protected short getValueIndexOfSomeIndex(short someIndex) {
		return getValueIndexOf(relations.getInt(someIndex));
	}

	@Override
	protected short getKeyIndexOfSomeIndex(short someIndex) {
		return getKeyIndexOf(relations.getInt(someIndex));
	}

	@Override
	protected int someIndexSize() {
		return relations.size;
	}

	@Override
	public void clear() {
		super.clear();
		relations.clear();
	}

	/**
	 * With the value index in the upper half, sorting the ints orders relations by value index,
	 * for indexes below 32768.
	 */
	public void sortRelationsByValue() {
		relations.sort();
	}

	/**
	 * The mask keeps the upper half and the shift moves it down. For example, 0x00050003 gives
	 * value index 5.
	 */
	public static short getValueIndexOf(int rel) {
		return (short) ((rel & valMask) >>> 16);
	}

	public static short getKeyIndexOf(int rel) {
		return (short) (rel & keyMask);
	}

	public static int rel(short keyIndex, short valIndex) {
		return (valIndex << 16) | keyIndex;
	}

	public class ValueOfKeyTerator extends FindIterator<VALUE> {

		final int keyndex;

		/**
		 * Positions i on the first matching relation before any call to next.
		 */
		public ValueOfKeyTerator(int keyndex) {
			this.keyndex = keyndex;
			this.i = searchForNextIndex(0);
		}

		@Override
		public VALUE next() {
			return getValueOf(ManyToManyArray.this.relations.getInt(nextIndex()));
		}

		@Override
		protected int searchForNextIndex(int after) {
			for (int i = after; i < relations.size; i++) {
				int relation = ManyToManyArray.this.relations.getInt(i);
				if ((relation & keyMask) == keyndex) {
					return i;
				}
			}
			return -1;
		}
	}

	public class KeyOfValueTerator extends FindIterator<KEY> {

		final int valdex;

		public KeyOfValueTerator(int valdex) {
			this.valdex = valdex;
			this.i = searchForNextIndex(0);
		}

		@Override
		public KEY next() {
			return getKeyOf(ManyToManyArray.this.relations.getInt(nextIndex()));
		}

		@Override
		protected int searchForNextIndex(int after) {
			for (int i = after; i < relations.size; i++) {
				int relation = ManyToManyArray.this.relations.getImpl(i);
				if (valdex == getValueIndexOf(relation)) {
					return i;
				}
			}
			return -1;
		}

	}

	public class ValueOfKeyterable implements Iterable<VALUE> {
		final int keyndex;

		public ValueOfKeyterable(int keyndex) {
			this.keyndex = keyndex;
		}

		@Override
		public Iterator<VALUE> iterator() {
			return new ValueOfKeyTerator(keyndex);
		}
    }

	public class KeyOfValueTerable implements Iterable<KEY> {

		final int valdex;

		public KeyOfValueTerable(int valdex) {
			this.valdex = valdex;
		}

		@Override
		public Iterator<KEY> iterator() {
			return new KeyOfValueTerator(valdex);
		}
	}

	/**
	 * Holds one cursor per set so that a relation can be built from the positions the key and
	 * value cursors reach.
	 */
	public class Editor {
		public final ArraySet<KEY>.Cursor kadd;
		public final ArraySet<VALUE>.Cursor vadd;
		public final ArraySet<Integer>.Cursor redd;

		public Editor() {
			this(key.new Cursor());
		}

		public Editor(ArraySet<KEY>.Cursor kadd) {
			this(kadd, val.new Cursor());
		}

		public Editor(ArraySet<KEY>.Cursor kadd, ArraySet<VALUE>.Cursor vadd) {
			this.kadd = kadd;
			this.vadd = vadd;
			this.redd = relations.new Cursor();
		}

		/**
		 * The relation is looked up only when both key and value were found; otherwise the
		 * relation cursor is reset.
		 */
		public Editor searchKeyValue(KEY key, VALUE val) {
			kadd.search(key);
			vadd.search(val);
			if (kadd.i > -1 && vadd.i > -1) {
				redd.search(rel(kadd.i, vadd.i));
			} else {
				redd.reset();
			}
			return this;
		}

		/**
		 * Key and value are added first because the relation is built from the cursor positions
		 * that these adds leave.
		 */
		public Editor addKeyValue(KEY key, VALUE val) {
			kadd.add(key);
			vadd.add(val);
			redd.add(rel(kadd.i, vadd.i));
			return this;
		}

		public Editor addKeyValues(KEY key, VALUE[] vals) {
			for (VALUE val : vals) {
				addKeyValue(key, val);
			}
			return this;
		}

		public Editor addKeyValues(KEY key, Iterable<VALUE> vals) {
			for (VALUE val : vals) {
				addKeyValue(key, val);
			}
			return this;
		}

		/**
		 * keydex is reused instead of adding a key, so the new relation links an existing key
		 * index with the value just added.
		 */
		public Editor addValue(short keydex, VALUE val) {
			kadd.reset(keydex);
			vadd.add(val);
			redd.add(rel(kadd.i, vadd.i));
			return this;
		}

		public Editor addValues(short keydex, VALUE[] vals) {
			for (VALUE val : vals) {
				addValue(keydex, val);
			}
			return this;
		}

		public Editor addValues(short keydex, Iterable<VALUE> vals) {
			for (VALUE val : vals) {
				addValue(keydex, val);
			}
			return this;
		}

		/**
		 * Mirrors addValue: a new key is linked to the existing value index valdex.
		 */
		public Editor addKey(KEY key, short valdex) {
			kadd.add(key);
			vadd.reset(valdex);
			redd.add(rel(kadd.i, vadd.i));
			return this;
		}

		public Editor addKeys(KEY[] keys, short valdex) {
			for (KEY key : keys) {
				addKey(key, valdex);
			}
			return this;
		}

		public Editor addKeys(Iterable<KEY> keys, short valdex) {
			for (KEY key : keys) {
				addKey(key, valdex);
			}
			return this;
		}

		/**
		 * Adds no key or value; it only links two existing indexes.
		 */
		public Editor addRelation(short keydex, short valdex) {
			kadd.reset(keydex);
			vadd.reset(valdex);
			redd.add(rel(keydex, valdex));
			return this;
		}

		public void clear() {
			kadd.reset();
			vadd.reset();
			redd.reset();
		}
	}
}
