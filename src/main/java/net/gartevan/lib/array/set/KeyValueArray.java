/*
 * Pairs a key ArraySet with a value ArraySet by position: the value for the key at index n sits at
 * index n of val. put and add get the key's index from key.lazy and then write the value there.
 * The inner classes expose these pairs as Map.Entry views that read and write through to the two
 * sets. AsMap wraps them as a java.util.Map whose put delegates to put here.
 */
package net.gartevan.lib.array.set;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.gartevan.lib.array.Rangirator;

public class KeyValueArray<KEY, VALUE> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final ArraySet<KEY> key;
	public final ArraySet<VALUE> val;

	public KeyValueArray(ArraySet<KEY> key, ArraySet<VALUE> val) {
		this.key = key;
		this.val = val;
	}

	public void clear() {
		key.clear();
		val.clear();
	}

	public VALUE put(KEY k, VALUE v) {
		return setValueAtKeyIndex(key.lazy(k), v);
	}

	public boolean add(KEY k, VALUE v) {
		short n = key.lazy(k);
		// The last index is taken to mean the key was just appended, so the value is stored
		// unconditionally. For an earlier index, the value is stored only when it differs by
		// Objects.equals. true reports a change.
		if (n == (key.size - 1)) {
			setValueAtKeyIndex(n, v);
			return true;
		} else {
			if (!Objects.equals(getValueAtKeyIndex(n), v)) {
				setValueAtKeyIndex(n, v);
				return true;
			}
		}
		return false;
	}

	public VALUE getValueAtKeyIndex(int n) {
		return val.get(n);
	}

	public KEY getKeyAtIndex(int n) {
		return key.get(n);
	}

	public VALUE setValueAtKeyIndex(int n, VALUE value) {
		return val.set(n, value);
	}
	
	/**
	 * Entrylation, Entrylations and Entrylator go through this and the two index hooks below,
	 * which here return key.size and the index unchanged.
	 */
	protected int someIndexSize() {
		return key.size;
	}

	protected short getKeyIndexOfSomeIndex(short relindex) {
		return relindex;
	}

	protected short getValueIndexOfSomeIndex(short relindex) {
		return relindex;
	}
	
	public class Entrylation implements Map.Entry<KEY, VALUE> {
		public final short relindex;
		
		public Entrylation(short relindex) {
			this.relindex = relindex;
		}

		@Override
		public KEY getKey() {
			// Reads through getImpl directly rather than get.
			return key.getImpl(getKeyIndexOfSomeIndex(relindex));
		}

		@Override
		public VALUE getValue() {
			return val.getImpl(getValueIndexOfSomeIndex(relindex));
		}

		@Override
		public VALUE setValue(VALUE value) {
			return val.set(getValueIndexOfSomeIndex(relindex), value);
		}

		public KEY setKey(KEY value) {
			return key.set(getKeyIndexOfSomeIndex(relindex), value);
		}
		
		public short keyIndex() {
			return getKeyIndexOfSomeIndex(relindex);
		}
		
		public short valIndex() {
			return getValueIndexOfSomeIndex(relindex);
		}
	}

	/**
	 * Unlike Entrylation, uses the same index for key and value and goes through the public get
	 * and set methods.
	 */
	public class OneToOne implements Map.Entry<KEY, VALUE> {
		public final int i;

		public OneToOne(int i) {
			this.i = i;
		}

		@Override
		public KEY getKey() {
			return getKeyAtIndex(i);
		}

		@Override
		public VALUE getValue() {
			return getValueAtKeyIndex(i);
		}

		@Override
		public VALUE setValue(VALUE value) {
			// Writes through to val, so the change is visible in the KeyValueArray.
			return setValueAtKeyIndex(i, value);
		}

		@Override
		public String toString() {
			return i + "[" + getKey() + ", " + getValue() + "]";
		}
	}

	/**
	 * Does not allow entrySet.add, since that is optional in Map.
	 * But put works.
	 */
	public class Pairs extends AbstractSet<Map.Entry<KEY, VALUE>> {
		@Override
		public OneToOnerator iterator() {
			return new OneToOnerator();
		}

		@Override
		public int size() {
			// The size comes from the key set, so iteration stops at key.size even if val holds
			// more elements.
			return key.size();
		}
	}

	public class Entrylations extends AbstractSet<Entrylation> {
		@Override
		public Iterator<Entrylation> iterator() {
			return new Entrylator();
		}
		
		@Override
		public int size() {
			return someIndexSize();
		}
	}
	
	public class Entrylator extends Rangirator<Entrylation> {

		@Override
		public boolean hasNext() {
			// Rechecked on each call, so the bound follows the current size.
			return i < someIndexSize();
		}
		
		@Override
		protected Entrylation get(int i) {
			return new Entrylation((short) i);
		}
	}
	
	public class OneToOnerator extends Rangirator<Map.Entry<KEY, VALUE>> {

		@Override
		public boolean hasNext() {
			return i < key.size();
		}
		
		@Override
		protected OneToOne get(int i) {
			return new OneToOne(i);
		}

	}

	/**
	 * AbstractMap lookups scan the entry set built on each call, so get and containsKey take time
	 * linear in the number of keys.
	 */
	public class AsMap extends AbstractMap<KEY, VALUE> {

		@Override
		public Pairs entrySet() {
			return new Pairs();
		}
		
		@Override
		public VALUE put(KEY k, VALUE v) {
			return KeyValueArray.this.put(k, v);
		}
	}
}
