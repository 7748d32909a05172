/*
 * Exposes map operations to JavaScript in the web view through @JavascriptInterface methods. Most
 * methods parse their JSON argument with GsonWrapper into a typed object and post it through main
 * under a JoulMapActivity message code; parse failures are only logged. Most operations also have
 * a no-argument overload that just logs, so a call made without data is reported rather than
 * silently ignored. Geocoding instead goes to a JoulGeocoder built in the constructor, which calls
 * back into the page by itself.
 */
package com.lorrorio.code.android.map.bridge;

import android.webkit.JavascriptInterface;

import com.lorrorio.code.android.location.bridge.JoulnativeTrackBridge;
import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.web.JoulWebView;
import com.lorrorio.code.android.web.bridge.ViewControls;
import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.util.logging.Logger;

public class JoulnativeBridgeMap extends JoulnativeTrackBridge {
	private final static Logger						log	= Logger.getLogger( JoulnativeBridgeMap.class.getName() );
	
	protected JoulGeocoder												geocoder;
	
	public JoulnativeBridgeMap(final JoulWebView wv, final JoulMapActivity aContext) {
		super( wv, aContext );
		// The geocoder gets the activity for its callbacks and the web view's context for the
		// Android Geocoder.
		geocoder = new JoulGeocoder( aContext, wv.getContext() );
	}
	
	/**
	 * Empty bodies: calling this and the next two methods does nothing on the native side.
	 */
	@JavascriptInterface
	public void hasGooMap() {}
	
	@JavascriptInterface
	public void hasGeoloc() {}
	
	@JavascriptInterface
	public void hasGeocoder() {}
	
	@JavascriptInterface
	public void geocode( String json ) {
		// The parsed request is handed over as is. JoulGeocoder.geocode does its own null checks,
		// and an unparsable request is logged and gets no callback.
		if( geocoder != null )
			try {
				JsonGeocoderRequest requ = GsonWrapper.get().fromJson( json, JsonGeocoderRequest.class );
				geocoder.geocode( requ );
			} catch( InvalidJsonException e ) {
				log.severe( e.getMessage() );
			}
	}
	
	@JavascriptInterface
	public void geocode() {
		log.severe( "No data to geocode" );
	}
	
	@JavascriptInterface
	public void controlMap( String json ) {
		try {
			main.message( JoulMapActivity.CONTROL_MAP_MSG, GsonWrapper.get().fromJson( json, JsonMap.class ) );
		} catch( InvalidJsonException e ) {
			log.severe( e.getMessage() );
		}
	}
	
	@JavascriptInterface
	public void controlMap() {
		log.severe( "Empty map controls" );
	}
	
	@JavascriptInterface
	public void configMap() {
		log.severe( "Empty config map" );
	}
	
	@JavascriptInterface
	public void configMap( String json ) {
		try {
			// Sent with messageUnique, whereas controlMap uses message.
			main.messageUnique( JoulMapActivity.CONFIG_MAP_MSG, GsonWrapper.get().fromJson( json, JsonConfigMap.class ) );
		} catch( InvalidJsonException e ) {
			log.severe( e.getMessage() );
		}
	}

	@JavascriptInterface
	public void lazyMarker(String json)
	{
		try {
			main.message(JoulMapActivity.LAZY_MARKER_MSG, GsonWrapper.get().fromJson(json, JsonMarker.class));
		} catch (InvalidJsonException e) {
			log.severe(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void lazyMarker()
	{
		log.severe("Empty lazy marker");
	}
	
	@JavascriptInterface
	public void removeMarker(String json)
	{
		try {
			main.message(JoulMapActivity.REMOVE_MARKER_MSG, GsonWrapper.get().fromJson(json, JsonMarker.class));
		} catch (InvalidJsonException e) {
			log.severe(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeMarker()
	{
		log.severe("[BRIDGE][MAP] Empty remove marker");
	}
	
	@JavascriptInterface
	public void lazyGroundOverlay(String json)
	{
		try {
			main.message(JoulMapActivity.LAZY_GROUNDOVERLAY_MSG, GsonWrapper.get().fromJson(json, JsonGroundOverlay.class));
		} catch (InvalidJsonException e) {
			log.severe(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void lazyGroundOverlay()
	{
		log.severe("Empty lazy ground overlay");
	}
	
	@JavascriptInterface
	public void removeGroundOverlay(String json)
	{
		try {
			main.message(JoulMapActivity.REMOVE_GROUNDOVERLAY_MSG, GsonWrapper.get().fromJson(json, JsonGroundOverlay.class));
		} catch (InvalidJsonException e) {
			log.severe(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeGroundOverlay()
	{
		log.severe("[BRIDGE][MAP] Empty remove ground overlay");
	}
	
	@JavascriptInterface
	public void setOverlaysVis() {
		log.severe( "Empty setOverlaysVis" );
	}
	
	@JavascriptInterface
	public void setOverlaysVis( String mapInfos ) {
		// Logs the raw argument at info level before parsing, unlike most of the other handlers.
		log.info("setOverlaysVis(" + mapInfos + ")");
		try {
			main.message(JoulMapActivity.OVERLAYS_VIS_MSG, GsonWrapper.get().fromJson(mapInfos, JsonOverlaysVis.class));
		} catch (InvalidJsonException e) {
			log.severe(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void onDragMap( String data ) {
		// Null or empty data is dropped without a log. The raw string is posted unparsed, and
		// onLongClickMap does the same.
		if( data != null && data.length() > 0 )
			main.message( JoulMapActivity.ON_DRAG_MAP_MSG, data );
	}
	
	@JavascriptInterface
	public void onDragMap() {
		log.severe( "No callback for dragMap" );
	}
	
	@JavascriptInterface
	public void onLongClickMap( String data ) {
		if( data != null && data.length() > 0 )
			main.message( JoulMapActivity.ON_LONGCLICK_MAP_MSG, data );
	}
	
	@JavascriptInterface
	public void onLongClickMap() {
		log.severe( "No callback for long click map" );
	}
	
	@JavascriptInterface
	public void clearMap() {
		log.fine( "[MAP][BRIDGE] clearMap()" );
		// Delegates with a null callback name, so the CLEAR_MAP message carries null.
		clearMap(null);
	}
	
	@JavascriptInterface
	public void clearMap(String callback) {
		log.fine( "[MAP][BRIDGE] clearMap(" + callback +")" );
		// drop pending overlay messages before the clear itself
		main.messageNuke( JoulMapActivity.LAZY_MARKER_MSG );
		main.messageNuke( JoulMapActivity.REMOVE_MARKER_MSG );
		main.messageNuke( JoulMapActivity.TILE_LAYER_MSG );
		main.messageNuke( JoulMapActivity.LAZY_SHAPE_MSG );
		main.messageNuke( JoulMapActivity.REMOVE_SHAPE_MSG );
		main.messageNuke( JoulMapActivity.LAZY_GROUNDOVERLAY_MSG );
		main.messageNuke( JoulMapActivity.REMOVE_GROUNDOVERLAY_MSG );
		// Posted after the purge. The purged codes cover markers, tiles, shapes and ground
		// overlays, but not config, control, visibility or view messages, which stay queued.
		main.messageUnique( JoulMapActivity.CLEAR_MAP, callback );
	}
	
	@Deprecated
	@JavascriptInterface
	public void withinBounds( String json ) {
		log.warning("Deprecated withinBounds : use getBounds with optional parameters");
		try {
			// Still active: parsed as CoordsAndFun and posted like the other overlay messages.
			main.message( JoulMapActivity.WITHIN_BOUNDS_MSG, GsonWrapper.get().fromJson(json, CoordsAndFun.class) );
		} catch (InvalidJsonException e) {
			log.severe( e.getMessage() );
		}
	}
	
	@JavascriptInterface
	public void tileLayer() {
		log.severe( "[BRIDGE][MAP] tileLayer needs an argument" );
	}
	
	@JavascriptInterface
	public void tileLayer( String json ) {
		try {
			main.message( JoulMapActivity.TILE_LAYER_MSG, GsonWrapper.get().fromJson( json, TileLayerOpts.class ) );
		} catch( InvalidJsonException e ) {
			log.severe( e.getMessage() );
		}
	}
	
	@JavascriptInterface
	public void mapView() {
		log.severe("[BRIDGE][MAP] mapView needs an argument");
	}
	
	@JavascriptInterface
	public void mapView(String json) {
		log.fine("[BRIDGE][MAP] mapView(" + json + ")");
		try
		{
			ViewControls v = GsonWrapper.get().fromJson(json, ViewControls.class);
			// Layout handling and callback handling are independent, so one call can post both a
			// layout message and a snapshot or a delayed callback.
			if (v.hasLayout() || v.hasPadding())
				main.messageUnique( JoulMapActivity.MAPVIEW_LAYOUT_MSG, v );
			if (v.callback != null) {
				// When a snapshot is asked for, the callback goes with the snapshot message.
				// Otherwise a call to bridge.callbackOnce with the quoted name is queued.
				if (v.askSnapshot())
					main.messageUnique( JoulMapActivity.MAPVIEW_SNAPSHOT_MSG, v );
				else
					// callback is sent after a 500 ms delay
					main.messageDelayedUniqueWhat( JoulMapActivity.CALL_JS, "bridge.callbackOnce(" + jsStringLiteral( v.callback ) + ")", 500L );
			}
		}
		catch (InvalidJsonException e)
		{
			log.severe("[BRIDGE][MAP] " + e.getMessage());
		}
	}
	
	private static String jsStringLiteral(String s) {
		StringBuilder b = new StringBuilder(s.length() + 2).append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\' || c == '\'' || c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}
	
	@JavascriptInterface
	public void lazyShape() {
		log.severe("[BRIDGE][MAP] lazyShape needs an argument");
	}

	@JavascriptInterface
	public void lazyShape(String json) {
		// Logs the raw JSON at info level, like setOverlaysVis.
		log.info("[BRIDGE][MAP] lazyShape(" + json + ")");
		try {
			main.message( JoulMapActivity.LAZY_SHAPE_MSG, GsonWrapper.get().fromJson(json, JsonShape.class) );
		} catch (InvalidJsonException e) {
			log.severe("[BRIDGE][MAP] " + e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeShape(String json) {
		try {
			// Parsed as JsonShape, like lazyShape; only the message code differs.
			main.message( JoulMapActivity.REMOVE_SHAPE_MSG, GsonWrapper.get().fromJson( json, JsonShape.class ) );
		} catch (InvalidJsonException e) {
			log.severe( e.getMessage() );
		}
	}
	
	@JavascriptInterface
	public void removeShape() {
		log.severe("[BRIDGE][MAP] Empty remove shape");
	}
	
}
