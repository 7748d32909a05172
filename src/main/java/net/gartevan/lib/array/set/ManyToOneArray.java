package net.gartevan.lib.array.set;

import java.util.Iterator;

// Regular maps keep track of which objects are in them
// so they can prevent duplicate objects; sometimes all we need
// is to know which value belongs to a key, by linking
// their indexes together. This is what this does.
// vindex holds the value index for each key index.
public class ManyToOneArray<KEY, VALUE> extends KeyValueArray<KEY, VALUE> {

	private static final long serialVersionUID = 1L;


	/**
	 * Holds one value index per key index; a null or -1 entry means the key has no value.
	 */
	public final ArraySetShort vindex;

	public ManyToOneArray(ArraySet<KEY> key, ArraySet<VALUE> val) {
		this(key, val, new ArraySetShort(key.capacity()));
	}
	public ManyToOneArray(ArraySet<KEY> key, ArraySet<VALUE> val, ArraySetShort vindex) {
		super(key, val);
		this.vindex = vindex;
	}
	@Override
	public void clear() {
		super.clear();
		vindex.clear();

	}

	@Override
	public VALUE getValueAtKeyIndex(int keyIndex) {
		Short valIndex = vindex.get(keyIndex);
		// A null entry means nothing is stored at that key index, and -1 means no value was
		// assigned.
		if(valIndex==null || valIndex ==-1) {
			return null;
		} else {
			return val.get(valIndex);
		}
	}

	public VALUE getValue(KEY key) {
		short keyIndex = this.key.indexOf(key);
		if(keyIndex==-1) {
			return null;
		} else {
			return getValueAtKeyIndex(keyIndex);
		}
	}
	


	@Override
	public VALUE setValueAtKeyIndex(int keyIndex, VALUE value) {
		Short valIndex = vindex.get(keyIndex);
		VALUE original = ((valIndex==null || valIndex ==-1) ? 
		null : val.get(valIndex));
		// Stores the index that val.lazy returns for value, and returns the previous value or
		// null.
		vindex.set(keyIndex, val.lazy(value));
		return original;
	}
	
	public ArraySetOf<KEY> getKeysForValue(VALUE val) {
		int valScan = this.val.indexOf(val);
		return getKeysForValueIndex(valScan);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArraySetOf<KEY> getKeysForValueIndex(int theValIndex) {

		// The raw Object.class is used because the runtime class of KEY is not available here.
		Class type = Object.class;
		int size = key.size();
		ArraySetOf<KEY> ka = new ArraySetOf<>(type, size);
		
		// A negative index, such as a value that was not found, yields an empty set.
		if(theValIndex > -1) {
			// all keys in the vindex with this value as value
			for (int i = 0; i < size; i++) {
				// Scans every key, because vindex maps keys to values only and not the other way
				// round.
				if(vindex.get(i)!=null && vindex.get(i).shortValue()==theValIndex) {
					ka.addUnique(key.get(i));
				}
			}
		}

		return ka;
	}
	
	public ArraySetInt getKeyIndexesForValueIndex(int theValIndex) {
		
		int size = key.size();
		ArraySetInt asi = new ArraySetInt(size);
		
		if(theValIndex > -1) {
			// all keys in the vindex with this value as value
			for (int i = 0; i < size; i++) {
				if(vindex.get(i)!=null && vindex.get(i).shortValue()==theValIndex) {
					asi.addUnique(i);
				}
			}
		}
		return asi;
	}
	
	/**
	 * counts[v] is the number of keys pointing at value index v. For example, vindex [0,2,0] with
	 * 3 values gives [2,0,1].
	 */
	public short[] count() {
		short[] counts = new short[val.size];	
		Iterator iterator = vindex.iterator();
		while (iterator.hasNext()) {
			Short v = (Short) iterator.next();
			if (v != null && v != -1) {
				counts[v.shortValue()]++;
			}
		}
		return counts;
	}
	
	@Override
	protected short getValueIndexOfSomeIndex(short someIndex) {
		return vindex.getShort(someIndex);
	}

	
	@Override
	protected int someIndexSize() {
		return vindex.size;
	}
}
