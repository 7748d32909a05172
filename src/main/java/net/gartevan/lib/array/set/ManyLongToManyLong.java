/*
 * Links long keys to long values many-to-many by storing index pairs instead of the objects: key
 * and val hold the distinct numbers, and relations holds one int per link, with the key index in
 * the upper and the value index in the lower 16 bits. Lookups by number first find the index in
 * key or val, then scan relations for matching halves and resolve the other half back to a number.
 * Lookups by key can stop early only if relations is sorted, which inverse and unsafeAndInverse
 * provide by sorting.
 */
package net.gartevan.lib.array.set;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

// Regular maps keep track of which objects are in them
// so they can prevent duplicate objects; sometimes all we need
// is to know which value belongs to a key, by linking
// their indexes together. This is what this does.
// A relation holds the key index in the upper and the value index in the lower 16 bits.
public class ManyLongToManyLong implements Externalizable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These masks are for an int relation: key is rel >>> 16, value is rel & valMask.
	 */
	public static final int keyMask = 0xffff0000;
	public static final int valMask = 0x0000ffff;
	
	public final ArraySetLong key;
	public final ArraySetLong val;
	public final ArraySetInt relations;
	
	/**
	 * Externalizable needs a public no-argument constructor; it builds empty sets that
	 * readExternal then fills.
	 */
	@Deprecated
	public ManyLongToManyLong() {
		key = new ArraySetLong();
		val = new ArraySetLong();
		relations = new ArraySetInt();
	}
	
	public ManyLongToManyLong(ArraySetLong key, ArraySetLong val, ArraySetInt relations) {
		this.key = key;
		this.val = val;
		this.relations = relations;
	}
	
	/**
	 * Swaps the two halves of each relation and sorts the result, so it ends up ordered by the
	 * former lower half. For example, key 3 with value 5 (0x00030005) becomes 0x00050003.
	 */
	public static ArraySetInt inverse(ArraySetInt source) {
		ArraySetInt dest = new ArraySetInt(source.size());
		for(int relation : source.unwrap(false)) {
			int key = relation >>> 16;
			int val = relation & valMask;
			int invertRe= (val << 16) | key;
			dest.addUniqueNoPrepare(invertRe);
		}
		return dest.sort();
	}
	
	/**
	 * The halves of dirty are swapped before they are stored, and both index sets are cast to
	 * ArraySetLong.
	 */
	public static ManyLongToManyLong unsafeAndInverse(ArraySet<Long> indexKey, ArraySet<Long> indexVal, ArraySetInt dirty) {
		ArraySetInt clean = inverse(dirty);
		return new ManyLongToManyLong((ArraySetLong)indexKey, (ArraySetLong)indexVal, clean);
	}

	/**
	 * Reads into the existing sets in the same order writeExternal writes them; the two orders
	 * must stay matched.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.key.readExternal(in);
		this.val.readExternal(in);
		this.relations.readExternal(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		key.writeExternal(out);
		val.writeExternal(out);
		relations.writeExternal(out);
	}
	
	/**
	 * Returning on the first larger key index assumes relations are sorted by key index, as
	 * inverse leaves them.
	 */
	public ArraySetLong getValuesAtKeyIndex(int theKeyIndex) {
		ArraySetLong asl = new ArraySetLong(4);
		for(int rel : relations.unwrap(false)) {
			int keyIndex = rel >>> 16;
			if(keyIndex == theKeyIndex) {
				int valueIndex = rel & valMask;
				long value = val.getImpl(valueIndex);
				asl.addUnique(value);
			} else {
				if (theKeyIndex < keyIndex) {
					return asl;
				}
			}
		}
		return asl;
	}
	
	/**
	 * Relations are not ordered by value index, so this scans the whole list.
	 */
	public ArraySetLong getKeysAtValueIndex(int theValueIndex) {
		ArraySetLong asl = new ArraySetLong(4);
		for(int rel : relations.unwrap(false)) {
			int valueIndex = rel & valMask;
			if(valueIndex == theValueIndex) {
				int keyIndex = rel >>> 16;
				long keyLong = key.getImpl(keyIndex);
				asl.addUnique(keyLong);
			}
		}
		return asl;
	}
	
	public ArraySetInt getKeyIndexesAtValueIndex(int theValueIndex) {
		ArraySetInt asi = new ArraySetInt(4);
		for(int rel : relations.unwrap(false)) {
			int valueIndex = rel & valMask;
			if(valueIndex == theValueIndex) {
				int keyIndex = rel >>> 16;
				asi.addUnique(keyIndex);
			}
		}
		return asi;
	}
	
	/**
	 * An unknown key gives an empty set rather than null.
	 */
	public ArraySetLong getValues(long keyValue) {
		int index = key.indexOf(keyValue);
		if(index<0) {
			return new ArraySetLong();
		} else {
			return getValuesAtKeyIndex(index);
		}
	}
	
	public ArraySetLong getKeys(long valValue) {
		int index = val.indexOf(valValue);
		if(index<0) {
			return new ArraySetLong();
		} else {
			return getKeysAtValueIndex(index);
		}
	}
	
	public ArraySetInt getKeyIndexes(long valValue) {
		int index = val.indexOf(valValue);
		if(index<0) {
			return new ArraySetInt();
		} else {
			return getKeyIndexesAtValueIndex(index);
		}
	}
	
	public void clear() {
		key.clear();
		val.clear();
		relations.clear();
	}
	
	/**
	 * Only the upper bound is checked. For example, rel(2, 7) gives 0x00020007.
	 */
	public static int rel(int keyIndex, int valIndex) {
		if(valIndex > 65535 || keyIndex > 65535) throw new ArrayIndexOutOfBoundsException(
		"Val or key is limited to 16 bits: " + keyIndex + " / " + valIndex);
		return (keyIndex << 16) | (valIndex);
	}
}
