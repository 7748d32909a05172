package net.gartevan.lib.array.set;

import java.io.IOException;
import java.util.Arrays;

import net.gartevan.lib.log.Dabugggeble;

/**
 * Keeps ids sorted ascending in the first size slots, with vals[i] belonging to ids[i], so that
 * lookups can use binary search.
 */
public class LongToLongCache implements Dabugggeble {

	private   int      size;
	protected final long [] ids, vals;
	
	public LongToLongCache(int i) {
		ids = new long[i];
		vals= new long[i];
	}
	
	public long getValue(int index) {
		return vals[index];
	}
	
	
	/**
	 * Returns the slot of id when present; otherwise returns -(insertion point) - 1, which is
	 * always negative.
	 */
	public int getIndex(long id) {
		return Arrays.binarySearch(ids, 0, size, id);
	}
	
	// returns the index at which the value was stored.
	public int set(long id, long val) {
		int index = getIndex(id);
		// The search result is passed on unchanged, so a negative index means "insert here" to the
		// overload below.
		return set(index, id, val);
	}
	
	public void clear(int index) {
		if(index >= 0 && index < size) {
			// Later entries move one slot left so the used ids stay sorted.
			for(int i=index; i < size-1; i++) {
				copySlot(i+1, i);
			}
			size--;
			ids[size]=0;
			vals[size]=0;
		}
	}
	
	
	// returns the index at which the value was stored.
	public int set(int index, long id, long val ) {
		// A negative index encodes the insertion point, e.g. -3 means insert at slot 2.
		if(index < 0) {
			// we need to make room if there is any
			int insert = -index -1;
			int usize = size ; // used size
			if(usize < ids.length) {
				// Shifts entries one slot to the right, starting from the top so that none is
				// overwritten before it is copied. With size 3 and insert 1, slot 2 is copied to
				// 3, then slot 1 to 2.
				for(int i=usize; i > insert; ) {
					copySlot(i-1, i);
					i--;
				}
				setUnsafe(insert, id, val);
				size++;
				return insert;
			} else {
				// TODO clean up old cache
				// An id above every stored id replaces the last slot, which keeps the order.
				insert = Math.min(insert, ids.length - 1);
				setUnsafe(insert, id, val);
				return insert;
			}
			
		} else {
			// An existing id keeps its slot; only its value is replaced.
			if(vals[index] == val) {
				return index;
			} else {
				vals[index] = val;
				return index;
			}
		}
	}
	
	/**
	 * Does no bounds or order checks, so the caller must keep ids sorted.
	 */
	protected int setUnsafe(int index, long id, long val) {
		ids[index] = id;
		vals[index] = val;
		return index;
	}
	
	/**
	 * Copies slot from into slot to and leaves from unchanged. The shifting loop relies on this,
	 * because it overwrites from on its next step.
	 */
	protected void copySlot(int from, int to) {
		setUnsafe(to, ids[from], vals[from]);
	}

	@Override
	public String toString() {
		return toStringBuilder(new StringBuilder()).toString();
	}
	
	@Override
	public Appendable debugPrint(Appendable x) throws IOException {
		Dabugggeble.super.debugPrint(x).append(' ')
		.append( Integer.toString(size) ).append('/')
		.append( Integer.toString(ids.length) );
		// Only used slots are printed, with a line break before every 16th entry.
		for(int y=0; y<size; y++) {
			if(y%16 == 0) {
				x.append('\n');
			}
			x .append('\t').append(Long.toString(ids[y]));
			x .append(':').append(Long.toString(vals[y]));
		}
		return x;
	}
	
	public static void main(String[] args) {
		LongToLongCache ca = new LongToLongCache(4);
		System.out.println(ca.set(2, 2));
		System.out.println(ca);
		System.out.println(ca.getIndex(2));
		System.out.println(ca.set(4, 4));
		System.out.println(ca);
		System.out.println(ca.getIndex(4));
		System.out.println(ca.set(1, 1));
		System.out.println(ca);
		System.out.println(ca.getIndex(1));
		System.out.println(ca.set(8, 8));
		System.out.println(ca);
		System.out.println(ca.getIndex(8));
		System.out.println(ca.set(3, 3));
		System.out.println(ca);
		System.out.println(ca.getIndex(3));
		System.out.println(ca.set(5, 5));
		System.out.println(ca);
		System.out.println(ca.getIndex(5));
		System.out.println(ca.set(2, 2));
		System.out.println(ca);
		System.out.println(ca.getIndex(2));
		System.out.println(ca.set(2, 2222));
		System.out.println(ca);
		System.out.println(ca.getIndex(2));
		System.out.println(ca.set(5, 5555));
		System.out.println(ca);
		System.out.println(ca.getIndex(5));
	}
	
	
}
