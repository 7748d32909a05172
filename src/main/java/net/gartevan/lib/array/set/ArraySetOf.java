/*
 * Stores a set of object references in a typed array, with members in slots 0 to size-1 and size
 * held as a short. Growth goes through prepare and is bounded by maxCapacity, the larger of
 * Short.MAX_VALUE and the length of the array the set was built on. Removal paths null the vacated
 * slots, so the array keeps no references to removed members. Element serialization is delegated
 * to writeObj and readObj, which throw here, so writeExternal and readExternal work only in
 * subclasses that override both.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.emptil.NoSuch;
import net.gartevan.lib.log.Dabugggeble;

public class ArraySetOf<T> extends ArraySet<T> {
	private static final long serialVersionUID = 1L;
	protected T[] id;
	/**
	 * Growth limit for prepare. It is not serialized, so readExternal recomputes it.
	 */
	private transient int maxCapacity;
	
	@SuppressWarnings("unchecked")
	/** @param cls for example Material.class (NOT new Material[0].getClass()) */
	public ArraySetOf(final Class<?> cls, int initialCapacity) {
		// Array.newInstance builds a real cls[], so unwrap hands back that component type.
		this((T[]) Array.newInstance(cls, initialCapacity), 0);
	}
	/** Don't forget to call trim() when you are done. */
	private ArraySetOf(final T[] array, int size) {
		super();
		this.id = array;
		// A wrapped array longer than Short.MAX_VALUE raises the growth limit to its own length.
		maxCapacity = Math.max(Short.MAX_VALUE, array.length);
		if (size > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Too big");
		}
		this.size = (short) size;
	}
	protected ArraySetOf(ArraySetOf<T> execs) {
		super();
		this.size = execs.size;
		this.id = Arrays.copyOf(execs.id, size);
		this.maxCapacity = execs.maxCapacity;
	}
	@Deprecated
	public ArraySetOf() { }
	/** Don't forget to call trim() when you are done. */
	public static <T> ArraySetOf<T> wrap(final T[] array, int size) {
		return new ArraySetOf<T>(array, size);
	}
	public static <T> ArraySetOf<T> wrap(final Collection<T> array, Class<T> cls) {
		final int size = array.size();
		// Copies the collection in iteration order into a new cls[] sized to the collection.
		final Object[] sel = (Object[]) Array.newInstance(cls, size);
		Iterator<T> iterator = array.iterator();
		int counter = 0;
		while (iterator.hasNext()) {
			sel[counter] = iterator.next();
			counter++;
		}
		return new ArraySetOf(sel, size);
	}
	public static <T> ArraySetOf<T> wrapAll(final T[] array, Class<T> cls) {
		if (array == null) {
			return new ArraySetOf<T>(NoSuch.array(cls), 0);
		} else {
			return new ArraySetOf<T>(array, array.length);
		}
	}
	public static <T> ArraySetOf<T> copyOf(final T[] array, int amount) {
		return new ArraySetOf<T>(Arrays.copyOf(array, amount), amount);
	}
	public static <T> ArraySetOf<T> copyOf(final ArraySetOf<T> other) {
		return new ArraySetOf<T>(Arrays.copyOf(other.id, other.size), other.size);
	}
	@Override
	public int capacity() {
		return id.length;
	}
	@Override
	public void prepare(int index) {
		if (index >= id.length) {
			int newLength = index + SIZE_INCREMENT;
			// Growth goes in SIZE_INCREMENT steps past the requested index and never beyond
			// maxCapacity.
			if (newLength > maxCapacity) {
				throw new IllegalArgumentException(newLength+" too big");
			}
			id = Arrays.copyOf(id, newLength);
		}
	}
	@SuppressWarnings("unchecked")
	public T[] unwrap(boolean requireExactSizedInvocation) {
		if (requireExactSizedInvocation || id.length == size) {
			return id;
		} else {
			return Arrays.copyOf(id, size);
		}
	}
	@Override
	public int indexOf(int lowerBound, int upperBound, Object other) {
		return Arrayz.indexOf(lowerBound, upperBound, id, other);
	}
	@Override
	protected T getImpl(int index) {
		return id[index];
	}
	@Override
	protected void setImpl(int index, T object) {
		id[index] = object;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(size);
		for (short i = 0; i < size; i++) {
			writeObj(id[i], i, out);
		}
	}
	/**
	 * Throws here, so writeExternal works only where a subclass overrides this.
	 */
	protected void writeObj(T obj, short id, ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not implemented");
	}
	public void populate(Object[] other, int offset) {
		// Grows so slot offset+other.length-1 exists, and size becomes the larger of the old size
		// and that end. Size 2 with 3 values at offset 4 gives size 7, with slots 2 and 3 left as
		// they were.
		prepare((other.length + offset) - 1);
		System.arraycopy(other, 0, this.id, offset, other.length);
		size = (short) Math.max(size, offset + other.length);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException {
		final short size = in.readShort();
		// Recomputed because maxCapacity is transient and absent after deserialization.
		maxCapacity = Math.max(Short.MAX_VALUE, size);
		this.size = 0;
		if (this.id == null) {
			this.id = (T[]) new Object[size];
		} else {
			if (id.length < size) {
				this.id = Arrays.copyOf(id, size);
			}
		}
		for (short i = 0; i < size; i++) {
			// addUniqueNoPrepare appends without growing and relies on the capacity ensured above;
			// readObj receives the index and the total count.
			addUniqueNoPrepare((T) readObj(in, i, size));
		}
	}
	protected T readObj(ObjectInput in, short i, short size) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public ArraySetOf<T> trim() {
		if (size < id.length) {
			this.id = Arrays.copyOf(id, size);
		}
		return this;
	}
	@Deprecated
	public ArraySetOf<T> sort() {
		Arrays.sort(id, 0, size);
		return this;
	}
	@Deprecated
	public ArraySetOf<T> sort(Comparator<? super T> cmp) {
		Arrays.sort(id, 0, size, cmp);
		return this;
	}
	@Override
	public void clear() {
		// Nulls every slot, spare capacity included, before the base class resets its state.
		Arrays.fill(id, null);
		super.clear();
	}
	@Override
	public T pop() {
		final T t = id[--size];
		// Clears the vacated slot so the popped object is no longer referenced; an empty set is
		// not checked.
		id[size] = null;
		return t;
	}
	@Override
	public boolean remove(Object o) {
		return removeAtIndex(indexOf(o));
	}
	@Override
	public boolean removeAtIndex(int index) {
		if (index > -1 && index < size) {
			id[index] = id[size-1];
			// The last slot now duplicates the moved value, so it is nulled.
			id[size-1] = null;
			size--;
			return true;
		} else {
			return false;
		}
	}
	/** Remove everything from and including from
	 * 
	 * @param from the index of the first element to be removed
	 * @return if something actually changed */
	public boolean removeFrom(int from) {
		if (from > -1 && from < size) {
			// With size 5 and from 2, slots 4, 3 and 2 are nulled, leaving size 2.
			for (int i = size-1; i > (from-1); i--) {
				size--;
				id[size] = null;
			}
			return true;
		} else {
			return false;
		}
	}
	/** If size is 0, null is returned */
	public T removeLast() {
		// Unlike pop, an empty set is handled here and returns null.
		if (size > 0) {
			size--;
			T last = id[size];
			id[size] = null;
			return last;
		} else {
			return null;
		}
	}
	@Override
	public Appendable debugPrint(Appendable out) throws IOException {
		super.debugPrint(out);
		for (int i = 0; i < size; i++) {
			T t = id[i];
			out.append('\n').append('\t');
			if (t == null) {
				out.append("null");
			} else if (t instanceof Dabugggeble) {
				((Dabugggeble) t).debugPrintSafe(out);
			} else {
				out.append(t.toString());
			}
		}
		return out;
	}
}
