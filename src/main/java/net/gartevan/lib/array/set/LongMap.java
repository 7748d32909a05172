/*
 * Maps long ids to values through two parallel arrays, with ids sorted ascending so that lookups
 * can binary search. Subclasses supply getId and the compare ordering. insertUnsortedSetOfValues
 * sorts values with that comparator and then rebuilds ids from them, so the comparator must order
 * values by ascending id for indexOf to work. add inserts a single value in place using exact-size
 * copies of both arrays, so every add copies both arrays in full.
 */
package net.gartevan.lib.array.set;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import net.gartevan.lib.emptil.NoSuch;

/**
 * Handles only id-get and value-get functionality.
 * Differentiates the id so that it doesn't rely on the arrayIndex being an id
 */
public abstract class LongMap<VAL> implements Comparator<VAL> {
	/**
	 * Sorted ascending and aligned with value: id[i] is getId(value[i]).
	 */
	long[] id;
	VAL[] value;
	final Class<VAL> valClass;
	
	@SuppressWarnings("unchecked")
	public LongMap(Class<VAL> valClass) {
		id = NoSuch.LONGS;
		value = (VAL[]) Array.newInstance(valClass, 0);
		this.valClass = valClass;
	}
	
	public abstract long getId(VAL val);

	public int indexOf(long id) {
		return Arrays.binarySearch(this.id, id);
	}

	public int indexOf(long id, int fromIndexInclusive) {
		// The search bound is value.length, which equals id.length while both arrays stay aligned.
		return Arrays.binarySearch(this.id, fromIndexInclusive, value.length, id);
	}
	
	public VAL getValueFromKey(long id) {
		int index = indexOf(id);
		// An absent id gives a negative binarySearch result, so the array access throws
		// ArrayIndexOutOfBoundsException.
		return value[index];
	}

	/**
	 * Get a set of values (in the order of given, sorted <b>set</b> of keys).
	 * @param sortedIds ArraySetLong.sort
	 * @return vals in order sortedIds
	 */
	@SuppressWarnings("unchecked")
	public VAL[] getValuesFromSortedKeys(ArraySetLong sortedIds) {
		VAL[] vals = (VAL[]) Array.newInstance(valClass, sortedIds.size());
		Iterator<Long> it = sortedIds.iterator();
		int i=0;
		int initRange=0;
		for (; it.hasNext(); ) {
			long id = it.next();
			// Each search begins just after the previous match, so the keys must be ascending and
			// all present. For example, keys [3, 8] over ids [1, 3, 5, 8] find index 1, then
			// search from index 2 to find index 3.
			int index = indexOf(id, initRange);
			vals[i++] = value[index];
			initRange = index+1;
		}
		return vals;
	}
	
	public boolean isPresent(long id) {
		return indexOf(id) > -1;
	}
	
	public void setValueAtIndex(int index, VAL val) {
		value[index] = val;
	}
	
	public void insertUnsortedSetOfValues(Collection<VAL> values) {
		int nep = this.value.length;
		@SuppressWarnings("unchecked")
		VAL[] temp = (VAL[]) Array.newInstance(valClass, (nep+values.size()));
		System.arraycopy(value, 0, temp, 0, value.length);
		for (VAL v : values) {
			temp[nep] = v;
			nep++;
		}
		this.value = temp;
		// value now holds the merged array, so sorting it orders old and new values together
		// before the ids are recomputed.
		Arrays.sort(value, this);
		id = new long[nep];
		for (int i=0; i<nep; i++)
			id[i] = getId(value[i]);
	}
	
	public boolean add(VAL val) {
		long id = getId(val);
		int len = this.id.length;
		int lastIndex = len-1;
		int len2 = len+1;
		@SuppressWarnings("unchecked")
		VAL[] temp = (VAL[]) Array.newInstance(valClass, len2);
		long[] temp2;

		if (len > 0) {
			temp2 = new long[len2];
			// Ids above the last or below the first are appended or prepended without a search.
			if (id > this.id[lastIndex]) {
				System.arraycopy(this.id, 0, temp2, 0, len);
				temp2[len] = id;
				this.id = temp2;

				System.arraycopy(value, 0, temp, 0, len);
				temp[len] = val;
				value = temp;
				return true;
			} else if (id < this.id[0]) {
				System.arraycopy(this.id, 0, temp2, 1, len);
				temp2[0] = id;
				this.id = temp2;

				System.arraycopy(this.value, 0, temp, 1, len);
				temp[0] = val;
				value = temp;
				return true;
			} else {
				// Binary search keeps id[start] no greater than the new id. It stops when id[mid]
				// equals the new id or start cannot advance, and the new id goes in at start+1.
				// For ids [10, 20, 30] and 25: mid 1 sets start to 1, mid 2 sets end to 2, then
				// mid 1 equals start, so 25 is inserted at index 2.
				int end = len;
				int start = 0;
				while (start < end) {
					int mid = (start+end)/2;
					long cid = this.id[mid];
					if (id < cid) {
						end = mid;
					} else if (id > cid) {
						if (start == mid)
							break;
						start = mid;
					} else {
						// Key already present: overwrite the value.
						value[mid] = val;
						return false;
					}
				}
				// insert right after start
				System.arraycopy(this.id, 0, temp2, 0, start+1);
				System.arraycopy(this.id, start+1, temp2, start+2, len-start-1);
				temp2[start+1] = id;
				this.id = temp2;
	
				System.arraycopy(this.value, 0, temp, 0, start+1);
				System.arraycopy(this.value, start+1, temp, start+2, len-start-1);
				temp[start+1] = val;
				value = temp;
				return true;
			}
		} else {
			// On an empty map, both arrays are created with a single slot.
			this.id = new long[] {
				id
			};
			@SuppressWarnings("unchecked")
			VAL[] temp0 = (VAL[]) Array.newInstance(valClass, 1);
			temp0[0] = val;
			this.value = temp0;
			return true;
		}
	}
	
	public int size() {
		return id.length;
	}
	
	public VAL getValueAtKeyIndex(int index) {
		return value[index];
	}
	
	public VAL[] getValues() {
		return value;
	}
	
	public long[] getKeys() {
		return id;
	}
	
	@SuppressWarnings("unchecked")
	public void clear()
	{
		this.id = NoSuch.LONGS;
		// Nulls the values so any holder of the array from getValues stops reaching them.
		// Afterwards both fields are empty arrays.
		Arrays.fill(this.value, null);
		this.value = (VAL[]) Array.newInstance(valClass, 0);
	}
}
