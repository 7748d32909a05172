/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	public enum Renderer { LEGACY, LATEST }

	private MapsInitializer() {
	}

	/** Nothing has to be loaded for this stand-in, so it is always ready. */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** The renderer asked for is the one used (LATEST when none is asked for). */
	public static int initialize(Context context, Renderer preferred, OnMapsSdkInitializedCallback callback) {
		if (callback != null) {
			callback.onMapsSdkInitialized(preferred == null ? Renderer.LATEST : preferred);
		}
		return ConnectionResult.SUCCESS;
	}
}
