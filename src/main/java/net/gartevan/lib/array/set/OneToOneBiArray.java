package net.gartevan.lib.array.set;

// Regular maps keep track of which objects are in them
// so they can prevent duplicate objects; sometimes all we need
// is to know which value belongs to a key, by linking
// their indexes together. This is what this does.
// kindex holds the key index for each value index.
public class OneToOneBiArray<KEY,VALUE> extends ManyToOneArray<KEY, VALUE> {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds one key index per value index, the reverse of vindex; -1 means the value has no key.
	 */
	public final ArraySetShort kindex;

	public OneToOneBiArray(ArraySet<KEY> key, ArraySet<VALUE> val, ArraySetShort vindex, ArraySetShort kindex) {
		super(key, val, vindex);
		this.kindex = kindex;
	}
	
	public OneToOneBiArray(ArraySet<KEY> key, ArraySet<VALUE> val, ArraySetShort vindex) {
		this(key, val, vindex, new ArraySetShort(val.capacity()));
	}

	public OneToOneBiArray(ArraySet<KEY> key, ArraySet<VALUE> val) {
		this(key, val, new ArraySetShort(key.capacity()), new ArraySetShort(val.capacity()));
	}

	@Override
	public void clear() {
		super.clear();
		kindex.clear();
	}
	
	@Override
	public VALUE setValueAtKeyIndex(int keyIndex, VALUE value) {
		Short oldIndex = vindex.get(keyIndex);
		VALUE original = super.setValueAtKeyIndex(keyIndex, value);
		if(oldIndex!=null && oldIndex!=-1) onAbsentKey(oldIndex, original);
		kindex.set(vindex.getShort(keyIndex), (short) keyIndex);
		return original;
	}

	public KEY getKeyAtValueIndex(int theValueIndex) {
		Short keyIndex = kindex.get(theValueIndex);
		// -1 marks a value index that has no key.
		if(keyIndex==null || keyIndex==-1) {
			return null;
		} else {
			return key.get(keyIndex);
		}
	}
	
	public KEY getKey(VALUE theValue) {
		// A value that is not in the set yields null.
		short valIndex = val.indexOf(theValue);
		if(valIndex==-1) {
			return null;
		} else {
			return getKeyAtValueIndex(valIndex);
		}
	}

	
	/**
	 * Writes -1 straight into the backing array, so the value index now reads as having no key.
	 */
	protected void onAbsentKey(short valueIndex, VALUE removedValue) {
		kindex.ix[valueIndex]=-1;
	}
}
