/*
 * Holds strings in a growable String array, capped at Short.MAX_VALUE, with only the first size
 * slots in use. Subclasses decide how each element is encoded on the wire. writeExternal writes a
 * 2-byte count and passes each element to writeString. readExternal reads the count, makes sure
 * the backing array can hold it, and adds each value from readString without further growth.
 * Removal swaps the last element into the gap, so order changes.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;

import net.gartevan.lib.array.Arrayz;

public abstract class ArraySetString extends ArraySet<String> {

	private static final long serialVersionUID = 1L;

	protected String[] id;
	
	public ArraySetString(int initSize) {
		this(new String[initSize], 0);
	}

	/**
	 * Be warned that only size <= Short.MAX_VALUE is allowed unfortunately.
	 */
	protected ArraySetString(String[] id, int size) {
		if (size > Short.MAX_VALUE)
			throw new IllegalArgumentException("Too big");
		
		this.id = id;
		this.size = (short) size;
	}
	
	@Override
	public int capacity() {
		return id.length;
	}

	@Override
	public void prepare(int optimalCapacity) {
		// The limit is checked before copying, so prepare never leaves an array longer than
		// Short.MAX_VALUE.
		if (optimalCapacity >= id.length) {
			int len = optimalCapacity+SIZE_INCREMENT;
			if (len > Short.MAX_VALUE)
				throw new IllegalArgumentException("Use HashSet");
			id = Arrays.copyOf(id, len);
		}
	}

	public String[] unwrap(boolean autotrim) {
		if (!autotrim && id.length != size)
			return Arrays.copyOf(id, size);
		return id;
	}
	
	@Override
	public int indexOf(int fromIndex, int toIndexExclusive, Object id) {
		return Arrayz.indexOf(fromIndex, toIndexExclusive, this.id, id);
	}

	@Override
	protected String getImpl(int n) {
		return id[n];
	}
	
	@Override
	protected void setImpl(int n, String elem) {
		id[n] = elem;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(size);
		for (short i=0; i<size; i++)
			writeString(id[i], i, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		int m = in.readShort();
		// An existing array is reused when it is large enough. Resetting size makes the incoming
		// elements replace the old ones from index 0. Capacity is ensured here first because each
		// element is added through addUniqueNoPrepare.
		size = 0;
		if (id == null)
			id = new String[m];
		else if (id.length < m)
			id = Arrays.copyOf(id, m);
		for (int i=0; i<m; i++) {
			String s = readString(in, (short)i, (short)m);
			addUniqueNoPrepare(s);
		}
	}
	
	protected abstract String readString(ObjectInput in, short index, short total) throws IOException;
	protected abstract void writeString(String id, short index, ObjectOutput out) throws IOException;
	
	@Override
	public ArraySetString trim() {
		if (this.size < id.length)
			this.id = Arrays.copyOf(id, this.size);
		return this;
	}

	@Deprecated
	public ArraySetString sort() {
		Arrays.sort(id, 0, size);
		return this;
	}

	@Deprecated
	public ArraySetString sort(Comparator<String> comparator) {
		Arrays.sort(id, 0, size, comparator);
		return this;
	}

	@Override
	public void clear() {
		// Nulls every slot, spare ones included, so the array keeps no references to earlier
		// strings.
		Arrays.fill(id, null);
        super.clear();
	}

	@Override
	public String pop() {
		String pop = id[--size];
		// Clearing the vacated slot drops the array's reference to the popped string.
		id[size] = null;
		return pop;
	}

	@Override
	public boolean remove(Object id) {
		return removeAtIndex(indexOf(id));
	}

	@Override
	public boolean removeAtIndex(int index) {
		if (index > -1 && index < size) {
			id[index] = id[size-1];
			size--;
			return true;
		}
		return false;
	}
	
}
