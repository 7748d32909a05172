package net.gartevan.lib;

// estimated memory size in bytes
public interface Weighable {
	/**
	 * Implementations return their own estimated size, and the static helpers below add these up
	 * for fields.
	 */
	int weigh();

	static int weigh(boolean[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		// Rounds up to whole bytes: 9 elements give 2 + 12 = 14.
		return ((value.length+7)/8)+12; // array with boolean[value.length], counted as 1 byte per 8 elements
	}

	static int weigh(byte[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length+12; // array with byte[value.length]
	}

	static int weigh(short[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*2+12; // array with short[value.length]
	}

	static int weigh(char[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*2+12; // array with char[value.length]
	}

	static int weigh(String value) {
		if (value == null) return 8; // nullpointer
		return value.length()*2+12; // char[value.length]
	}

	static int weigh(int[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*4+12; // array with int[value.length]
	}

	static int weigh(float[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*4+12; // array with float[value.length]
	}

	static int weigh(long[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*8+12; // array with long[value.length]
	}

	static int weigh(double[] value) {
		if (value == null) return 8;  // nullpointer (depending on jvm of course)
		return value.length*8+12; // array with double[value.length]
	}

	static int weigh(String[] value) {
		if (value == null) return 8; // nullpointer
		// Header plus 4, then each element adds its own string weight, or 8 for a null element.
		int size = 12+4; // array with String[value.length]
		for (int i=0; i<value.length; i++) {
			size += weigh(value[i]); // weigh per item
		}
		return size;
	}

	static int weigh(Weighable value) {
		if (value == null) return 8; // nullpointer
		return value.weigh(); 
	}

	static int weigh(Weighable[] value) {
		if (value == null) return 8; // nullpointer
		// Same scheme as String[], with each non-null element adding whatever its own weigh()
		// returns.
		int size = 12+4; // array with Weighable[value.length]
		for (int i=0; i<value.length; i++) {
			size += weigh(value[i]); // weigh per item 
		}
		return size;
	}
}
