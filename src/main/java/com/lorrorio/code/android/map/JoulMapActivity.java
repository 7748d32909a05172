/*
 * Hosts a Google Maps view inside the activity and applies map commands that arrive as Android
 * Message codes, most of them from the JavaScript bridge registered as "joulnative". handleMessage
 * first offers each message to the superclass, then, while googleMap is still null, copies
 * map-bound codes into messagesQueued. When getMapAsync delivers the map, onMapReady records the
 * camera state, re-adds tile layers, applies the fixed UI configuration and then replays the
 * queue. Markers, shapes and ground overlays live in three MapOverlays collections, while tile
 * layers are kept by id. Activity lifecycle and low-memory events are forwarded to the MapView.
 */
package com.lorrorio.code.android.map;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorrorio.code.android.bitmap.HashBitMapCache;
import com.lorrorio.code.android.location.JoulTrackActivity;
import com.lorrorio.code.android.map.bridge.CoordsAndFun;
import com.lorrorio.code.android.map.bridge.JoulnativeBridgeMap;
import com.lorrorio.code.android.map.bridge.JsonConfigMap;
import com.lorrorio.code.android.map.bridge.JsonGroundOverlay;
import com.lorrorio.code.android.map.bridge.JsonMap;
import com.lorrorio.code.android.map.bridge.JsonMarker;
import com.lorrorio.code.android.map.bridge.JsonOverlaysVis;
import com.lorrorio.code.android.map.bridge.JsonShape;
import com.lorrorio.code.android.map.bridge.TileLayerOpts;
import com.lorrorio.code.android.map.callback.ListenerManager;
import com.lorrorio.code.android.map.overlay.MapOverlay;
import com.lorrorio.code.android.map.overlay.MapOverlays;
import com.lorrorio.code.android.map.overlay.MarkerWrapper;
import com.lorrorio.code.android.utils.MapUtils;
import com.lorrorio.code.android.web.AppCacheReader;
import com.lorrorio.code.android.web.bridge.JsonSnapshot;
import com.lorrorio.code.android.web.bridge.JsonSplashScreenOptions;
import com.lorrorio.code.android.web.bridge.ViewControls;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.tile.TileItem;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JoulMapActivity extends JoulTrackActivity implements OnMapsSdkInitializedCallback {

	private static final Logger log = Logger.getLogger(JoulMapActivity.class.getName());
	
	/**
	 * Inflated map view; null until inflateMapView succeeds, so every lifecycle forwarder and
	 * displayMapView check it first.
	 */
	protected MapViewTouchable mMap;
	
	/**
	 * Set only in onMapReady; while null, map-bound messages are queued and map() throws
	 * NullException.
	 */
	protected GoogleMap googleMap;

	
	/*
	 * Message queuing, because messages and google play map de-synched
	 * 
	 */
	
	protected ArrayDeque<Message> messagesQueued = new ArrayDeque<Message>();

	/*
	 * Calendar of messages.
	 * 
	 */
	public static final int MAP_REFRESH_DELAY 			= 1000; // in ms

	/**
	 * Message codes 300 to 343; queueMessage lists each of these codes, so any of them sent before
	 * the map is ready is deferred rather than dropped.
	 */
	public static final int LAZY_MARKER_MSG 			= 300;
	public static final int REMOVE_MARKER_MSG 			= 301;
	public static final int CLEAR_MAP 					= 302;
	public static final int TILE_LAYER_MSG				= 303;
	public static final int WITHIN_BOUNDS_MSG			= 304;
	public static final int ON_DRAG_MAP_MSG				= 305;

	public static final int CONTROL_MAP_MSG				= 306;

	public static final int ON_LONGCLICK_MAP_MSG		= 307;
	
	public static final int MAPVIEW_LAYOUT_MSG			= 308; 
	public static final int LAZY_SHAPE_MSG				= 309;
	public static final int REMOVE_SHAPE_MSG			= 310;

	/**
	 * Return a bitmap of the current zoom et position
	 * 
	 * Doesnt callback if view is not valid, return earlier instead !
	 */
	public static final int MAPVIEW_SNAPSHOT_MSG = 311;
	/**
	 * Still queued and still handled: it recomputes the visible region and zoom like
	 * ON_CAMERA_IDLE_MSG.
	 */
	@Deprecated
	static public final int ON_CAMERA_CHANGE_MSG = 312;

	static public final int CONFIG_MAP_MSG				= 313; 

	static public final int LAZY_GROUNDOVERLAY_MSG		= 320;
	static public final int REMOVE_GROUNDOVERLAY_MSG	= 321;
	
	static public final int OVERLAYS_VIS_MSG			= 330;

	
	static public final int ON_CAMERA_MOVE_STARTED_MSG	= 340;
	static public final int ON_CAMERA_MOVE_MSG			= 341;
	static public final int ON_CAMERA_IDLE_MSG 			= 342;
	static public final int ON_CAMERA_MOVE_CANCELED_MSG = 343;





	/**
	 * Maps
	 * 
	 */
	

	protected MapOverlays markerCollections = new MapOverlays("markers");
	
	/**
	 * These three collections, with markerCollections above, are filled through lazy/remove
	 * messages, emptied by clearMap and toggled by setOverlaysVis.
	 */
	protected MapOverlays shapeCollections = new MapOverlays("shapes");
	protected MapOverlays groundOverlayCollections = new MapOverlays("groundOverlays");

	/**
	 * Keyed by TileLayerOpts.id; entries outlive a recreated GoogleMap and are re-added in
	 * onMapReady.
	 */
	protected HashMap<String, JoulTileLayer> tileLayers = new HashMap<String, JoulTileLayer>();

	protected HashBitMapCache imageCache = new HashBitMapCache();
	
	protected BitmapDescriptorCache bitmapDescriptorCache = new BitmapDescriptorCache(this);
	
	public HashBitMapCache getMarkerImageCache() {
		return imageCache;
	}
	
	public BitmapDescriptorCache getBitmapDescriptorCache() {
		return bitmapDescriptorCache;
	}
	
	/**
	 * Whether the map view is currently attached to the container
	 */
	protected boolean mapViewAdded;
	
	/*
	 * Listeners
	 * 
	 */
	
	protected String onDragListenerId;
	/**
	 * Created on the first ON_DRAG_MAP_MSG and never replaced; later messages only swap
	 * onDragListenerId, which the listener reads at drag time.
	 */
	protected MapViewTouchable.OnDragListener onDragListener;
	
	/**
	 * Created in onAfterSetup; configMap, animate and the long-click message all dereference it,
	 * so it must exist before the map becomes ready.
	 */
	protected ListenerManager listeners;
	
	@Override
	protected void configureJs() {
		// Without a web view there is no bridge, so no map messages can come from JavaScript.
		if (mWeb != null) {
			mWeb.addJavascriptInterface(new JoulnativeBridgeMap(mWeb, this), "joulnative");
		}else{
			log.severe("Init of map js interface failed");
		}
	}
		
	/**
	 * Map synchronization; we queue message for a while, waiting for map to be ready
	 * 
	 * @param msg
	 * @return
	 */
	protected boolean queueMessage(Message msg) {
		// Returns true only for map-bound codes; any other code returns false so handleMessage
		// goes on to its switch, where an unknown code ends with false.
		switch(msg.what){
					
			case JoulMapActivity.LAZY_MARKER_MSG: 
			case JoulMapActivity.REMOVE_MARKER_MSG:
			case JoulMapActivity.CLEAR_MAP:
			case JoulMapActivity.TILE_LAYER_MSG:
			case JoulMapActivity.WITHIN_BOUNDS_MSG:
			case JoulMapActivity.ON_DRAG_MAP_MSG:
			case JoulMapActivity.CONTROL_MAP_MSG:
			case JoulMapActivity.ON_LONGCLICK_MAP_MSG:
			case JoulMapActivity.MAPVIEW_LAYOUT_MSG:
			case JoulMapActivity.LAZY_SHAPE_MSG:
			case JoulMapActivity.REMOVE_SHAPE_MSG:
			case JoulMapActivity.MAPVIEW_SNAPSHOT_MSG:
			case JoulMapActivity.ON_CAMERA_CHANGE_MSG:
			case JoulMapActivity.CONFIG_MAP_MSG:
			case JoulMapActivity.LAZY_GROUNDOVERLAY_MSG:
			case JoulMapActivity.REMOVE_GROUNDOVERLAY_MSG:
			case JoulMapActivity.OVERLAYS_VIS_MSG:
			case JoulMapActivity.ON_CAMERA_MOVE_STARTED_MSG:
			case JoulMapActivity.ON_CAMERA_MOVE_MSG:
			case JoulMapActivity.ON_CAMERA_IDLE_MSG:
			case JoulMapActivity.ON_CAMERA_MOVE_CANCELED_MSG:
				// A copy is stored because the handler's own Message is recycled after dispatch,
				// which would clear what and obj before replay.
				messagesQueued.add(Message.obtain(msg));
				return true;
				
		default: return false;
		}
	}
	
	protected void unqueueMessages() {
		// ArrayDeque iterates head to tail, so messages are replayed in arrival order. onMapReady
		// sets googleMap before calling this, so in handleMessage the replayed codes get past the
		// queue check.
		for (Message msg : messagesQueued){
			this.message(msg.what, msg.obj);
		}
		messagesQueued = new ArrayDeque<Message>();
	}
	
	
	@Override
	public boolean handleMessage(Message msg) {
		if (!super.handleMessage(msg)) {
			
 			// The superclass had its chance first; only what it declines reaches the queue check
 			// or the map switch.
 			if (googleMap == null && queueMessage(msg)) {
				return true;
			}
			
			switch (msg.what) {
					
			case CLEAR_MAP: 
				// obj, when present, is the callback id that clearMap fires once everything is
				// cleared.
				if (msg.obj != null) {
					clearMap((String) msg.obj);
				}else{
					clearMap(null);
				}
				return true;
			
			/*
			 * Markers
			 * 
			 */


			case LAZY_MARKER_MSG:
				markerCollections.lazy((JsonMarker) msg.obj, this);
				return true;
			
			case REMOVE_MARKER_MSG:
				markerCollections.remove((JsonMarker) msg.obj, this);
				return true;

			/*
			 * Overlays
			 * 
			 */
			
			case LAZY_SHAPE_MSG:
				shapeCollections.lazy((JsonShape) msg.obj, this);
				return true;
			
			case REMOVE_SHAPE_MSG:
				shapeCollections.remove((JsonShape) msg.obj, this);
				return true;
				
			case LAZY_GROUNDOVERLAY_MSG:
				groundOverlayCollections.lazy((JsonGroundOverlay) msg.obj, this);
				return true;
			
			case REMOVE_GROUNDOVERLAY_MSG:
				groundOverlayCollections.remove((JsonGroundOverlay) msg.obj, this);
				return true;
			
			case OVERLAYS_VIS_MSG:
				setOverlaysVis((JsonOverlaysVis) msg.obj);
				return true;

			case CONFIG_MAP_MSG:
				configMap((JsonConfigMap) msg.obj);
				return true;
				
			case TILE_LAYER_MSG:
				// Consumed even when ignored, so a layer request without a view or options is
				// silently dropped.
				if (mMap != null && msg.obj != null) {
					lazyTileLayer((TileLayerOpts) msg.obj);
				}
				return true;
	
				
			case CONTROL_MAP_MSG:
				// The camera moves only when the control asks for it; traffic and map type are
				// applied independently. A NullException from animate or map() skips the remaining
				// steps and nothing is called back.
				try {
					JsonMap control = (JsonMap) msg.obj;
					if (control.needUpdateCamera()) {
						animate(control);
					}
					if (control.traffic != null) {
						map().setTrafficEnabled(control.traffic);
					}
					if (control.type != null) {
						map().setMapType(control.type);
					}
				}catch(NullException e){
					
				}
	
				return true;

			case MAPVIEW_LAYOUT_MSG:
				mapViewLayout((ViewControls) msg.obj);
				return true;
	
			// Intended for a lazy drag callback
			case ON_DRAG_MAP_MSG:
			// Installed on first use: each drag stops the running camera animation and fires the
			// stored callback id, which stays registered across drags (callbackKeep).
			if (onDragListener == null) {
				onDragListener = new MapViewTouchable.OnDragListener() {
					@Override
					public void onDrag(MotionEvent motionEvent) {
						try{
							map().stopAnimation();
							callbackKeep(onDragListenerId, null);
						}catch(NullException e){
							log.warning("[MAP] No js or no map onMarkerClick callback");
						}
					}
				};
				mMap.setOnDragMapListener(onDragListener);
			}else{
				if (msg.obj != null) {
					log.warning("OnDragMap can be instanciate only once. Errase current callback "+onDragListenerId);
				}
			}
			// We still accept a null message in order to clear the callback
			// so we don't need reset the onDragListener.
			onDragListenerId = (String) msg.obj;
			
			return true;
	
			
			case ON_LONGCLICK_MAP_MSG:
				// ListenerManager keeps the id and fires it on long presses.
				listeners.setOnLongClickCallbackId((String) msg.obj);
				return true;
				
			
			case WITHIN_BOUNDS_MSG:

				// coords.pos is converted by MapUtils.w3cToLatLng and tested against the bounds
				// visible right now; exactly one of the two one-shot callbacks is chosen, and it
				// fires only if its id is set and a web view exists.
				CoordsAndFun coords = (CoordsAndFun) msg.obj;
				
				try {
					LatLngBounds visibleLatLngBounds = map().getProjection().getVisibleRegion().latLngBounds;
					if (visibleLatLngBounds.contains(MapUtils.w3cToLatLng(coords.pos))) {
						if (coords.onDisplayed != null && mWeb != null) {
							callbackOnce(coords.onDisplayed, null);
						}
					}else{
						if (coords.onNotDisplayed != null && mWeb != null){
							callbackOnce(coords.onNotDisplayed, null);
						}
					}
				} catch (NullException e) {
					
				}
	
				return true;
			
			case MAPVIEW_SNAPSHOT_MSG:
				log.fine("snapshot msg");
				final ViewControls snapshot = (ViewControls) msg.obj;
				
				// Asynchronous: the callback later receives a JsonSnapshot serialized by Gson,
				// holding the bitmap as base64 PNG.
				if (mMap != null && googleMap != null) {
					googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
						
						@Override
						public void onSnapshotReady(Bitmap bitmap) {
							final JsonSnapshot re = new JsonSnapshot();
							re.base64 = bitmapToBase64Png(bitmap);
							callbackOnce(snapshot.callback, GsonWrapper.get().toJson(re));
						}
						
					});
				}else{
					if (mMap != null) {
						log.warning("Cannot get a snapshot of a null GoogleMap");
					}else{
						log.warning("Cannot get a snapshot of a null MapView");
					}
				}
				return true;
				
			case ON_CAMERA_CHANGE_MSG:
							
				onCameraChange();
				return true;
	
				/*
				 * Newly created map supports
				 */
				
				
			case ON_CAMERA_MOVE_STARTED_MSG:
					
				onCameraMoveStarted();
				return true;
				
			case ON_CAMERA_MOVE_MSG:
					
				onCameraMove();
				return true;
				
			case ON_CAMERA_IDLE_MSG:
				
				onCameraIdle();
				return true;
				
			case ON_CAMERA_MOVE_CANCELED_MSG:
					
				onCameraMoveCanceled();
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	@Override
	protected void onResume() {
		// MapView requires its host to forward lifecycle calls; each forwarder checks mMap because
		// inflation may have failed.
		super.onResume();
		if (mMap != null) {
			mMap.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (this.mMap != null) {
			try {
				// Any Throwable from the map view's pause is swallowed so the activity still
				// pauses.
				this.mMap.onPause();
			}catch(Throwable e){}
		}
	}

	@Override
	protected void onBeforeDestroy() {
		// The map view is destroyed before the superclass tears down the rest.
		if (mMap != null) {
			mMap.onDestroy();
		}
		super.onBeforeDestroy();
	}

	@Override
	protected void onAfterSetup(Bundle savedInstanceState) {
		super.onAfterSetup(savedInstanceState);
		
		// Created once; a second setup keeps the existing manager and only logs.
		if (this.listeners == null) {
			this.listeners = new ListenerManager(this);
		}else{
			log.warning("Listeners already initialized!");
		}
	}
	
	@Override
	protected ViewGroup createViews(Bundle savedInstanceState) {
		// createMapView here returns false on every path, so the else branch runs: the map view is
		// attached to the inflated container first, then the superclass builds its views.
		lazyInflateContainer();
				
		if (createMapView(savedInstanceState, R.layout.map)) {
			super.createViews(savedInstanceState);
			this.displayMapView(true);
			return container;
		}else{
			this.displayMapView(true);
			return super.createViews(savedInstanceState);
		}
	}
	
	/**
	 * Map initialization: inflates the map view and requests the GoogleMap.
	 * 
	 * @param savedInstanceState
	 * @param layout
	 * @return false
	 */
	protected boolean createMapView(Bundle savedInstanceState, int layout) {

		// Requests the latest renderer with this activity as the callback; onMapsSdkInitialized
		// later logs which renderer was used. A non-success status is only logged and map creation
		// continues.
		int status = MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, this);
		
		switch (status) {
		case ConnectionResult.SUCCESS:
			JoulMapActivity.log.fine("Google Maps API is ready to use");
			break;
		default:
			JoulMapActivity.log.warning("Google Maps API not yet ready to use, error code : "+status);
		}
		
		// Returning early skips getMapAsync, so the existing googleMap and queue stay as they are.
		if (mMap != null) {
			JoulMapActivity.log.fine("MapView already created, reusing it");
			return false;
		}

		try {
			// A failed inflation, including a layout root that is not a MapViewTouchable, leaves
			// mMap null and leads to the splash-hiding branch below.
			inflateMapView(layout);
		} catch (Exception e) {
			log.warning(e.getMessage());
		}
		
		if (mMap != null) {
			// Creates a basemap
			mMap.onCreate(savedInstanceState);

			// Gets to GoogleMap from the MapView and does initialization stuff
			mMap.getMapAsync(new OnMapReadyCallback(){

				@Override
				public void onMapReady(GoogleMap map) {
					
					JoulMapActivity.log.info("Map is ready");

					// Must be set before the steps below, since onCameraChange, tile layers and
					// listeners read it.
					googleMap = map;

					onCameraChange();

					// MapView is the parent, need to reistentiate children layer after MapView re-creation
					if (!tileLayers.isEmpty()) {
						// update(null) brings no new options; a layer that is ready and has no
						// overlay then adds itself to the new map through map().
						for (JoulTileLayer layer : tileLayers.values()) {
							layer.update(null);
						}
					}
					
					configMap(googleMap);
					
					// make sure messages are processed after this
					unqueueMessages();
				}
	
			});
		}else{
			// Visibility 0 hides the splash screen so the page is not stuck behind it without a
			// map.
			log.warning("GooglePlayServices not available, error code : "+status);
			// Hide the splash screen
			message(SPLASHSCREEN_MESSAGE,
				new JsonSplashScreenOptions().setVis(0));
		}
		
		return false;
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		switch (renderer) {
		case LEGACY:
			JoulMapActivity.log.info("Using legacy Maps renderer");
			break;
		case LATEST:
			JoulMapActivity.log.warning("Using latest Maps renderer");
			break;
		}
	}
	
	protected void inflateMapView(int layout) {
		// The container supplies layout params, but attachToRoot is false; displayMapView does the
		// actual attaching.
		mMap = (MapViewTouchable) getLayoutInflater().inflate(layout, container, false);

		this.hookWindowInsets(mMap);
	}

	/**
	 * Last non-null rectangle returned by unsafeUpdateChildViewLayout for the map view.
	 */
	protected Rect mapViewLayout = null;
	
	protected void mapViewLayout(ViewControls vc) {
		
		if (mMap == null || vc == null){
			return ;
		}
		
		// Padding follows the CSS shorthand order top, right, bottom, left, scaled by density.
		// With density 2 and padding [8, 16]: top = bottom = 16 px, right = left = 32 px; [8, 16,
		// 4] sets bottom to 8 px and keeps left equal to right.
		if (vc.hasPadding()) {
			
			// Needs to know the density

			// From top, right, bottom to left.
			

			this.lazyComputeMetrics();
			
			int top,right,bottom,left;

			top = (int)(vc.padding[0] * density);
			right = top;
			bottom = top;
			left = top;

			if (vc.padding.length > 1) {
				right = (int)(vc.padding[1] * density);
				left = right;
				if (vc.padding.length > 2) {
					bottom = (int)(vc.padding[2] * density);

					if (vc.padding.length > 3) {
						left = (int)(vc.padding[3] * density);
					}
				}
			}

			try {
				// GoogleMap.setPadding takes left, top, right, bottom, which differs from the
				// array order.
				map().setPadding(left, top, right, bottom);
			} catch (NullException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		if (vc.hide != null) {
			this.displayMapView(!vc.hide());
		}

		if (vc.hasLayout()) {
			// A null result keeps the previous mapViewLayout.
			Rect re = unsafeUpdateChildViewLayout(mMap, vc, lazyContainerLayoutParams(), false);

			if (re != null) {
				mapViewLayout = re;
			}
		}
	}
	
	/**
	 * Attaches or detaches the map view; does nothing if mMap is null
	 * 
	 * @param enable
	 */
	protected void displayMapView(boolean enable) {
		// mapViewAdded mirrors whether mMap is a child of container; repeated attach or detach
		// requests only log, and a null view does nothing.
		if (mMap == null) {
			JoulMapActivity.log.warning("Cannot add null Map View");
			return ;
		}
		
		if (mapViewAdded) {
			if (enable) {
				JoulMapActivity.log.warning("Map View already attached");
			}else{
				container.removeView(mMap);
				mapViewAdded = false;
			}
		}else{
			if (enable) {
				JoulMapActivity.log.fine("Adding MapView");
				container.addView(mMap);
				mapViewAdded = true;
			}else{
				JoulMapActivity.log.warning("Map View already removed");
			}
		}
	}

	/*
	 * Special Google Map configuration
	 * 
	 */
	protected void configMap(GoogleMap map) {
		// Fixed UI configuration applied on every map ready: indoor maps and all gestures on;
		// location layer, location button, zoom controls and map toolbar off; compass on.
		map.setIndoorEnabled(true);
		map.setMyLocationEnabled(false);

		
		UiSettings settings = map.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setAllGesturesEnabled(true);
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setMapToolbarEnabled(false);
		
		try {
			// Registers the drag handling in ListenerManager once the map exists.
			listeners.lazyMapDragSetup();
		} catch (NullException e) {
			log.severe("Map still null while trying to setup listeners");				
		}
	}

	protected void configMap(JsonConfigMap config) {
		if (config.isEmpty()) {
			return ;
		}
	}

	public void forceMarkerConsistency(Marker marker) {
		// Looks up the wrapper by the Google marker id through the reverse index and syncs its
		// state from the marker; the entry must be a MarkerWrapper.
		MarkerWrapper wrapper = (MarkerWrapper) markerCollections.getReverse(marker.getId());
		
		wrapper.synch(marker);
	}

	/**
	 * Clears all three overlay collections; the callback fires once only when an id is given and a
	 * web view exists.
	 */
	public void clearMap(String callback){
		
		// Sign markers as deleted
		markerCollections.clear();
		shapeCollections.clear();
		groundOverlayCollections.clear();

		if (callback != null && mWeb != null) {
			callbackOnce(callback, null);
		}
	}

	protected void lazyTileLayer(TileLayerOpts opts) {
		// An existing id is updated in place so no second overlay is created; a new JoulTileLayer
		// adds its overlay from its constructor when it is ready.
		if (tileLayers.containsKey(opts.id)) {
			tileLayers.get(opts.id).update(opts);
		}else{
			tileLayers.put(opts.id, new JoulTileLayer(opts, this));
		}
	}

	public static final int QUAD_TREE_DEFAULT_MAX_ITEMS = 5;
	public static final byte  QUAD_TREE_DEFAULT_MAX_ZOOM = 21;
	
	public AppCacheReader appCache() throws NullException {
		return js().getAppcacheReader();
	}

	
	/**
	 * Control currently animating; the next control is composed with it, so a request arriving
	 * mid-animation builds on the one in flight. Reset on finish or cancel.
	 */
	protected JsonMap currentAnimation;
	/**
	 * Main function to control the map
	 * 
	 * This is the one and only actual point of action for map control, so we can reduce
	 * unexpected behaviour.
	 * 
	 * @param control
	 */
	protected void animate(final JsonMap control) throws NullException {
		
		// Marks an animation in progress for the listeners; onCancel clears the flag.
		listeners.onAnimation(true);
		// Target and zoom are read before the tilt reset and are the base for the composed camera
		// update.
		CameraPosition cameraPos = map().getCameraPosition();
		
		// Remove any tilt first, without animating
		if (cameraPos.tilt > 0) {
			// This instant move also sets bearing to 0, but only when the camera was tilted.
			map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cameraPos.target, cameraPos.zoom, 0, 0)));
		}
		
		// From here, tilt is zero
		
		map().animateCamera(JoulCameraUpdateFactory.controlMap(this, cameraPos.target, cameraPos.zoom, control.composeWithPrevious(currentAnimation)), ANIMATION_DURATION, new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				currentAnimation = null;
				
				if (control.success != null) {
					callbackOnce(control.success, null);
				}
			}

			@Override
			public void onCancel() {
				currentAnimation = null;
				listeners.onAnimation(false);
			}
			
		});

		// Even if animation is cancelled, if this animation was a camera change, we need it
		currentAnimation = control;
	}
	
	/**
	 * Duration in milliseconds passed to animateCamera.
	 */
	public static final int ANIMATION_DURATION = 600;
	
	
	/**
	 * Whenever any change happend on the current map
	 */
	protected void onCameraChange() {

		// Needs googleMap non-null; callers are onMapReady and camera messages, which are queued
		// until the map exists.
		LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // BoundingBox and TileItem.Impl29 take south latitude, north latitude, west longitude,
        // east longitude in that order.
        visibleBounds = new BoundingBox(latLngBounds.southwest.latitude, latLngBounds.northeast.latitude,
                latLngBounds.southwest.longitude, latLngBounds.northeast.longitude);

        visibleRegion = new TileItem.Impl29(latLngBounds.southwest.latitude, latLngBounds.northeast.latitude,
                latLngBounds.southwest.longitude, latLngBounds.northeast.longitude);
        
        Integer oldZoom = zoom;
        // Zoom is truncated to an int, so 14.7 becomes 14; zooming from 14.2 to 14.9 therefore
        // does not notify markers.
        zoom = (int)googleMap.getCameraPosition().zoom;
        
        log.warning("Visible region is "+visibleBounds);
        
        // oldZoom is null on the first call, so every marker is notified once when the map first
        // reports its camera.
        if (oldZoom == null || oldZoom != zoom) {
        	
            log.warning("ZOOM CHANGED");

        	for (HashMap<String, MapOverlay> markers : markerCollections.values()) {
                for (MapOverlay markerHolder : markers.values()) {
                	// Every entry of markerCollections is cast to MarkerWrapper here.
                	MarkerWrapper marker = (MarkerWrapper) markerHolder;
                	marker.onZoomChanged();
                }
        	} 
        }

	}


	/**
	 * Whenever any change happend on the current map
	 */
	protected void onCameraIdle() {
		log.fine("Camera IDLE");
		onCameraChange();
	}
	
	protected void onCameraMoveStarted() {
		
	}
	
	protected void onCameraMove() {

	}
	
	protected void onCameraMoveCanceled() {
		
	}

	public ListenerManager getListeners() {
		return listeners;
	}
	
	/**
	 * Each overlay kind is updated only when the message carries changes for it, passing both
	 * single-overlay and collection visibility lists.
	 */
	protected void setOverlaysVis(JsonOverlaysVis vis) {
		// Does the JsonArray contain a variable we have to update
		
		if (vis.hasMarkerUpdates()) {
			markerCollections.updateVis(vis.markers, vis.markerCollections);
		}
		if (vis.hasGroundOverlayUpdates()) {
			groundOverlayCollections.updateVis(vis.groundOverlays, vis.groundOverlayCollections);
		}
		if (vis.hasShapeUpdates()) {
			shapeCollections.updateVis(vis.shapes, vis.shapeCollections);
		}
	}

	/** 
	 * Variables gathered after an animation
	 * 
	 */
	
	protected TileItem.Impl29 visibleRegion;
	public TileItem.Impl29 getVisibleRegion() {
		return visibleRegion;
	}

	protected BoundingBox visibleBounds;
	public BoundingBox getVisibleBounds() {
		return visibleBounds;
	}

	protected Integer zoom = null;
	public Integer getZoom() {
		return zoom;
	}
	
	/**
	 * Throws NullException while the GoogleMap is not ready
	 * 
	 */
	public GoogleMap map() throws NullException {
		// Gate used by map-dependent code: callers catch NullException instead of testing
		// googleMap themselves.
		if (googleMap == null) {
			throw new NullException();
		}else{
			return googleMap;
		}
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		
		if (mMap != null) {
			mMap.onLowMemory();
		}
	}
}
