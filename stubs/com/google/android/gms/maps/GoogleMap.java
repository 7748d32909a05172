/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what is added to it and its camera; nothing is drawn. Camera listeners are called as a map
 * does after each change: move started, move, then idle (later, on the main looper, once the camera
 * has stopped). The click, drag and long-click methods at the end stand for the user's touches.
 */
public final class GoogleMap {

	/** Reasons given to OnCameraMoveStartedListener. */
	private static final int REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;
	/**
	 * Zoom is clamped to a fixed 0 to 21 here, while the real map's maximum depends on map type
	 * and place.
	 */
	private static final float MIN_ZOOM = 0, MAX_ZOOM = 21;

	public interface OnCameraMoveStartedListener {
		void onCameraMoveStarted(int reason);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnCameraMoveCanceledListener {
		void onCameraMoveCanceled();
	}

	public interface OnMarkerClickListener {
		/** True when the click is consumed: the map then neither centres on the marker nor opens its info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnGroundOverlayClickListener {
		void onGroundOverlayClick(GroundOverlay groundOverlay);
	}

	public interface OnPolylineClickListener {
		void onPolylineClick(Polyline polyline);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface SnapshotReadyCallback {
		/** The bitmap is null when the view has no size. */
		void onSnapshotReady(Bitmap snapshot);
	}

	final MapView view;
	/** Left, top, right, bottom. */
	final int[] padding = new int[4];
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> objects = new LinkedHashMap<>();
	private int nextId;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private final UiSettings uiSettings = new UiSettings();
	private boolean indoorEnabled, myLocationEnabled, trafficEnabled;
	private int mapType = 1; // normal

	private OnCameraMoveStartedListener onCameraMoveStarted;
	private OnCameraMoveListener onCameraMove;
	private OnCameraIdleListener onCameraIdle;
	private OnCameraMoveCanceledListener onCameraMoveCanceled;
	private OnMarkerClickListener onMarkerClick;
	private OnMarkerDragListener onMarkerDrag;
	private OnInfoWindowClickListener onInfoWindowClick;
	private OnGroundOverlayClickListener onGroundOverlayClick;
	private OnPolylineClickListener onPolylineClick;
	private OnMapLongClickListener onMapLongClick;

	private Runnable animation;
	private CancelableCallback animationCallback;
	private final Runnable idle = () -> {
		if (onCameraIdle != null) {
			onCameraIdle.onCameraIdle();
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	private String nextId(String prefix) {
		return prefix + nextId++;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(nextId("m"), objects, options);
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle(nextId("ci"), objects, options);
	}

	public Polygon addPolygon(PolygonOptions options) {
		return new Polygon(nextId("pg"), objects, options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(nextId("pl"), objects, options);
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		return new GroundOverlay(nextId("go"), objects, options);
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		return new TileOverlay(nextId("t"), objects, options);
	}

	/** What is on the map now, of that type, in the order it was added. */
	public <T> List<T> getObjects(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Object o : objects.values()) {
			if (type.isInstance(o)) {
				found.add(type.cast(o));
			}
		}
		return found;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), padding);
	}

	/** Stops a running animation, then moves at once. */
	public void moveCamera(CameraUpdate update) {
		stopAnimation();
		move(update.step.apply(this, camera), REASON_DEVELOPER_ANIMATION);
	}

	private void move(CameraPosition to, int reason) {
		camera = within(to);
		if (onCameraMoveStarted != null) {
			onCameraMoveStarted.onCameraMoveStarted(reason);
		}
		if (onCameraMove != null) {
			onCameraMove.onCameraMove();
		}
		handler.removeCallbacks(idle);
		handler.post(idle);
	}

	private static CameraPosition within(CameraPosition p) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
		return zoom == p.zoom ? p : new CameraPosition(p.target, zoom, p.tilt, p.bearing);
	}

	/**
	 * Stops a running animation, then reaches the update's camera after durationMs on the main
	 * looper: the camera moves there, the callback's onFinish runs, then the idle listener.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		stopAnimation();
		final CameraPosition to = within(update.step.apply(this, camera));
		handler.removeCallbacks(idle);
		if (onCameraMoveStarted != null) {
			onCameraMoveStarted.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
		}
		animationCallback = callback;
		// The camera jumps to the target when the delay ends, with a single onCameraMove call; the
		// real map passes through in-between positions and reports each one.
		animation = () -> {
			animation = null;
			animationCallback = null;
			camera = to;
			if (onCameraMove != null) {
				onCameraMove.onCameraMove();
			}
			if (callback != null) {
				callback.onFinish();
			}
			idle.run();
		};
		// A zero or negative duration runs at the next turn of the looper here; the real method
		// throws IllegalArgumentException unless the duration is positive.
		handler.postDelayed(animation, Math.max(0, durationMs));
	}

	/** Ends a running animation where the camera is: move canceled, the callback's onCancel, then idle. */
	public void stopAnimation() {
		if (animation == null) {
			return;
		}
		handler.removeCallbacks(animation);
		CancelableCallback callback = animationCallback;
		animation = null;
		animationCallback = null;
		if (onCameraMoveCanceled != null) {
			onCameraMoveCanceled.onCameraMoveCanceled();
		}
		if (callback != null) {
			callback.onCancel();
		}
		handler.post(idle);
	}

	/** Drops pending camera and snapshot work, without calling anyone. */
	void destroy() {
		handler.removeCallbacksAndMessages(null);
		animation = null;
		animationCallback = null;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setIndoorEnabled(boolean enabled) {
		indoorEnabled = enabled;
	}

	/**
	 * Only the flag is kept here; the real map throws SecurityException when location permission
	 * has not been granted.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	/** Pixels kept clear on each side: the camera target moves to the centre of what is left. */
	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	/** Draws the map view into a bitmap of its size, handed over later on the main looper. */
	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(() -> {
			Bitmap bitmap = null;
			if (view.getWidth() > 0 && view.getHeight() > 0) {
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
			}
			callback.onSnapshotReady(bitmap);
		});
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		onCameraMoveStarted = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		onCameraMove = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		onCameraIdle = listener;
	}

	public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
		onCameraMoveCanceled = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClick = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDrag = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClick = listener;
	}

	public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
		onGroundOverlayClick = listener;
	}

	public void setOnPolylineClickListener(OnPolylineClickListener listener) {
		onPolylineClick = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClick = listener;
	}

	// The user's touches. A touch reaches only what is on this map and visible.

	private boolean touchable(Object o, boolean visible) {
		return visible && objects.containsValue(o);
	}

	/** Unless the listener consumes the click, the marker's info window opens and the camera centres on it. */
	public void clickMarker(Marker marker) {
		if (!touchable(marker, marker.isVisible())) {
			return;
		}
		if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) {
			marker.showInfoWindow();
			stopAnimation();
			// The camera moves at once here, while the real map animates to the marker.
			move(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing), REASON_API_ANIMATION);
		}
	}

	/** Only an open info window can be clicked. */
	public void clickInfoWindow(Marker marker) {
		if (touchable(marker, marker.isVisible() && marker.isInfoWindowShown()) && onInfoWindowClick != null) {
			onInfoWindowClick.onInfoWindowClick(marker);
		}
	}

	/** Drags a draggable marker to the given place. */
	public void dragMarker(Marker marker, LatLng to) {
		if (!touchable(marker, marker.isVisible() && marker.isDraggable())) {
			return;
		}
		// Start, drag and end are each reported once; during a real drag, onMarkerDrag is called
		// over and over as the finger moves.
		if (onMarkerDrag != null) {
			onMarkerDrag.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (onMarkerDrag != null) {
			onMarkerDrag.onMarkerDrag(marker);
			onMarkerDrag.onMarkerDragEnd(marker);
		}
	}

	public void clickGroundOverlay(GroundOverlay overlay) {
		if (touchable(overlay, overlay.isVisible() && overlay.isClickable()) && onGroundOverlayClick != null) {
			onGroundOverlayClick.onGroundOverlayClick(overlay);
		}
	}

	public void clickPolyline(Polyline polyline) {
		if (touchable(polyline, polyline.isVisible() && polyline.isClickable()) && onPolylineClick != null) {
			onPolylineClick.onPolylineClick(polyline);
		}
	}

	public void longClickMap(LatLng point) {
		if (onMapLongClick != null) {
			onMapLongClick.onMapLongClick(point);
		}
	}
}
