/*
 * Records a tri-state per index (unset, yes or no), where the first yes or no for an index wins
 * and later calls for it are ignored.
 */
package net.gartevan.lib.array;

import java.util.Arrays;

public class MaybeYesNope {
	
	
	private boolean[] yes;
	private boolean[] set;
	
	
	public MaybeYesNope(int len) {
		this.yes = new boolean[len];
		this.set = new boolean[len];
	}
	
	
	public void capacity(int needed) {
		if (needed < yes.length) {
			return;
		}
		
		// Grows to at least needed + 1, or to double the length when that is larger; 4 slots and
		// needed 4 give 8.
		int size = Math.max(needed + 1, yes.length * 2);
		yes  = Arrays.copyOf(yes, size);
		set  = Arrays.copyOf(set, size);
	}
	
	
	public void yes(int x) {
		capacity(x);
		
		if (set[x]) {
			return;
		}
		
		set[x] = true;
		yes[x] = true;
	}
	
	
	public void no(int x) {
		capacity(x);
		
		if (set[x]) {
			return;
		}
		
		set[x] = true;
		yes[x] = false;
	}
	
	
	public boolean isSet(int x) {
		if (x < set.length) {
			return set[x];
		}
		
		return false;
	}
	
	
	public boolean isYes(int x) {
		if (x < yes.length) {
			return yes[x];
		}
		
		return false;
	}
}
