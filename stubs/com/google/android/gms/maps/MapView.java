/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The view holding a GoogleMap. The map is ready once onCreate has run; getMapAsync hands it over
 * later on the main looper, never during the call.
 */
public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private boolean created;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The options are ignored here; the real MapView applies them to its map.
	 */
	public MapView(Context context, GoogleMapOptions options) {
		super(context);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		waiting.add(callback);
		if (created) {
			handOver();
		}
	}

	private void handOver() {
		handler.post(() -> {
			while (created && !waiting.isEmpty()) {
				waiting.remove(0).onMapReady(map);
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
		handOver();
	}

	/** Nothing is drawn, so there is nothing to start, stop or free in onResume, onPause and onLowMemory. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	/** The map is no longer handed over, and its pending camera and snapshot work is dropped. */
	public void onDestroy() {
		created = false;
		map.destroy();
	}
}
