/*
 * Calls map with each index of a short array whose value equals the given one.
 */
package net.gartevan.lib.array;

public interface MapperOrSomeShit {
	
	
	default void mapManyToOne(short[] src, short matches) {
		for (short index = 0; index < src.length; index++) {
			if (src[index] == matches) {
				map(index);
			}
		}
	}
	
	void map(short index);
}
