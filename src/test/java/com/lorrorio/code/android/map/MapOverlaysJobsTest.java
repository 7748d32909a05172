/*
 * Checks how JoulnativeBridgeMap adds, updates, hides and removes markers, shapes, ground overlays
 * and tile layers on the GoogleMap from the page's JSON calls, and how it answers through
 * JavaScript callbacks. Each test opens the app through AppTests and calls ready(). It then reads
 * back the map's objects with getObjects and the last JavaScript the activity ran. Calls made
 * before the map exists are expected to be held and carried out once it arrives, which the last
 * test checks by holding the map back.
 */
package com.lorrorio.code.android.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.lorrorio.code.android.map.bridge.JoulnativeBridgeMap;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** M1-M5 and M10: the page draws on the map through joulnative; the stand-in's GoogleMap shows what it holds. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysJobsTest {
    /**
     * A PNG image in base64, used both as a marker icon and as an overlay image.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** An icon given inline, in the URL-safe form the page sends. */
    private static final String DATA_ICON = "data:image_png;base64,"
            + Base64.getUrlEncoder().encodeToString(PNG);

    private GartevanPublicActivity a;
    private JoulnativeBridgeMap page;
    private GoogleMap map;

    /**
     * Set afresh at the start of every test; ready() comes before any other bridge call.
     */
    private void open() {
        a = AppTests.start().get();
        page = (JoulnativeBridgeMap) AppTests.bridge(a);
        page.ready();
        map = (GoogleMap) AppTests.get(a, "googleMap");
    }

    /** Single quotes stand for the JSON's double quotes. */
    private static String j(String s) {
        return s.replace('\'', '"');
    }

    private String js() {
        return AppTests.lastJs(a);
    }

    @Test
    public void m1MarkersWithIconsAndCallbacks() throws Exception {
        open();
        page.lazyMarker(j("{'col':'c','id':'a','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':48.85,'longitude':2.35},'title':'A',"
                + "'draggable':true,'click':'k','titleClick':'t','dragStart':'ds','dragEnd':'de','success':'ok'}}"));
        // The success answer is expected at once, before any idle, since an inline icon needs no
        // download.
        assertEquals("javascript:bridge.callbackOnce(\"ok\",'c','a',{},true,true,null)", js());
        // The later index reads assume that getObjects returns a kind's objects in the order they
        // were added.
        Marker m = map.getObjects(Marker.class).get(0);
        assertEquals(new LatLng(48.85f, 2.35f), m.getPosition());

        map.clickMarker(m);
        assertEquals("javascript:bridge.callbackKeep(\"k\")", js());
        map.clickInfoWindow(m);
        assertEquals("javascript:bridge.callbackKeep(\"t\")", js());
        // After a drag, the last callback is expected to be the drag end, carrying the new
        // position.
        map.dragMarker(m, new LatLng(48.5, 2.5));
        assertEquals("javascript:bridge.callbackKeep(\"de\",{\"latitude\":48.5,\"longitude\":2.5})", js());
        // Made undraggable, then draggable again: the drag callbacks come back.
        page.lazyMarker(j("{'col':'c','id':'a','opts':{'draggable':false}}"));
        // Both updates are sent before a single idle, so they are expected to apply in the order
        // sent.
        page.lazyMarker(j("{'col':'c','id':'a','opts':{'draggable':true}}"));
        AppTests.idle();
        map.dragMarker(m, new LatLng(48.25, 2.75));
        assertEquals("javascript:bridge.callbackKeep(\"de\",{\"latitude\":48.25,\"longitude\":2.75})", js());

        // An icon by URL: served on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", x -> {
            // A length given up front sends the body with a fixed Content-Length.
            x.sendResponseHeaders(200, PNG.length);
            x.getResponseBody().write(PNG);
            x.close();
        });
        server.start();
        try {
            page.lazyMarker(j("{'col':'c','id':'b','opts':{'url':'http://127.0.0.1:" + server.getAddress().getPort()
                    + "/icon.png','pos':{'latitude':1,'longitude':2}}}"));
            // The download takes real time, so the test polls up to 100 times, sleeping 50 ms and
            // idling each time (about 5 s in all), until a second marker appears.
            for (int i = 0; i < 100 && map.getObjects(Marker.class).size() < 2; i++) {
                Thread.sleep(50);
                AppTests.idle();
            }
        } finally {
            // Stopped with no delay inside finally, so a failing poll still frees the port.
            server.stop(0);
        }
        // Removing a leaves only b at 1,2, which also proves that the marker with the downloaded
        // icon was added.
        page.removeMarker(j("{'col':'c','id':'a'}"));
        AppTests.idle();
        List<Marker> left = map.getObjects(Marker.class);
        assertEquals(1, left.size());
        assertEquals(new LatLng(1, 2), left.get(0).getPosition());

        // An icon cropped to a width alone; a title toggled (-1) on a new marker opens it.
        page.lazyMarker(j("{'col':'c','id':'w','opts':{'url':'" + DATA_ICON + "','w':50,'pos':{'latitude':3,'longitude':4}}}"));
        // A titleVis of -1 on a new marker is expected to show its info window. It is the third
        // marker added, after b and w, so it sits at index 2.
        page.lazyMarker(j("{'col':'c','id':'t','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':5,'longitude':6},'title':'T','titleVis':-1}}"));
        AppTests.idle();
        List<Marker> more = map.getObjects(Marker.class);
        assertEquals(3, more.size());
        assertTrue(more.get(2).isInfoWindowShown());
    }

    @Test
    public void m2ShapesAddClickAndRemove() {
        open();
        // The kind follows from opts: center with radius makes a circle, path makes a polyline,
        // and paths makes a polygon.
        page.lazyShape(j("{'col':'s','id':'c','opts':{'center':{'latitude':1,'longitude':2},'radius':50,'fillColor':'#ff0000'}}"));
        // borderWidth and borderColor are expected to add a second polyline as the border, added
        // before the line itself.
        page.lazyShape(j("{'col':'s','id':'l','opts':{'path':[{'latitude':1,'longitude':2},{'latitude':3,'longitude':4}],"
                + "'strokeWeight':4,'borderWidth':2,'borderColor':'#000000','click':'pl'}}"));
        page.lazyShape(j("{'col':'s','id':'g','opts':{'paths':[{'latitude':1,'longitude':2},{'latitude':3,'longitude':4},{'latitude':1,'longitude':4}],"
                + "'fillColor':'#ff0000'}}"));
        page.lazyShape(j("{'col':'s','id':'g','opts':{'fillOpacity':0.5}}")); // keeps its colour
        AppTests.idle();
        // fillOpacity 0.5 gives an alpha of 0.5 × 255 = 127.5, truncated to 0x7f, on top of the
        // kept red 0xff0000.
        assertEquals(0x7fff0000, AppTests.get(map.getObjects(Polygon.class).get(0), "fillColor"));
        assertEquals(1, map.getObjects(Circle.class).size());
        assertEquals(1, map.getObjects(Polygon.class).size());
        List<Polyline> lines = map.getObjects(Polyline.class);
        assertEquals(2, lines.size()); // the border, then the line
        // Index 1 is the line itself, whose click callback is pl.
        map.clickPolyline(lines.get(1));
        assertEquals("javascript:bridge.callbackKeep(\"pl\")", js());
        // A new path moves the line and its border.
        page.lazyShape(j("{'col':'s','id':'l','opts':{'path':[{'latitude':5,'longitude':6},{'latitude':7,'longitude':8}]}}"));
        AppTests.idle();
        List<LatLng> path = List.of(new LatLng(5, 6), new LatLng(7, 8));
        // Both polylines are expected to take the new points, so the border follows the line.
        assertEquals(path, AppTests.get(lines.get(0), "points"));
        assertEquals(path, AppTests.get(lines.get(1), "points"));

        for (String id : new String[] {"c", "l", "g"}) {
            page.removeShape(j("{'col':'s','id':'" + id + "'}"));
        }
        AppTests.idle();
        // getObjects(Object.class) gathers every kind, so an empty result means the border went
        // with its line.
        assertTrue(map.getObjects(Object.class).isEmpty());
    }

    @Test
    public void m2ShapeOfNoKindAndInvalidJsonAddNothing() {
        open();
        // With no center, path or paths, the error callback is expected instead of success.
        page.lazyShape(j("{'col':'s','id':'x','opts':{'fillColor':'#ff0000','error':'bad','success':'ok'}}"));
        assertEquals("javascript:bridge.callbackOnce(\"bad\")", js());
        // Malformed JSON, missing opts, a marker with no id and a tile layer with no id are each
        // expected to add nothing and answer nothing, so the last answer stays bad.
        page.lazyShape("{");
        page.lazyShape(j("{'col':'s','id':'y'}")); // no opts: only logged
        page.lazyMarker(j("{'col':'c'}"));
        page.tileLayer(j("{'url':'http://127.0.0.1/t?'}"));
        AppTests.idle();
        assertTrue(map.getObjects(Object.class).isEmpty());
        assertEquals("javascript:bridge.callbackOnce(\"bad\")", js());
    }

    @Test
    public void m3GroundOverlayAddClickAndRemove() {
        open();
        page.lazyGroundOverlay(j("{'col':'g','id':'o','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':1,'longitude':2},'width':100,'opacity':1,'click':'gc'}}"));
        AppTests.idle();
        GroundOverlay o = map.getObjects(GroundOverlay.class).get(0);
        // GroundOverlay counts transparency the other way round from opacity, so opacity 1 is
        // expected as transparency 0.
        assertEquals(0f, AppTests.get(o, "transparency")); // fully opaque
        map.clickGroundOverlay(o);
        assertEquals("javascript:bridge.callbackKeep(\"gc\")", js());
        page.removeGroundOverlay(j("{'col':'g','id':'o'}"));
        AppTests.idle();
        assertTrue(map.getObjects(GroundOverlay.class).isEmpty());
    }

    @Test
    public void m4VisibilityZoomRangesAndClear() {
        open();
        // zoomRange min 10 holds near back until the zoom reaches 10, while far has no range and
        // is added at once.
        page.lazyMarker(j("{'col':'c','id':'near','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':1,'longitude':2},'zoomRange':{'min':10},"
                + "'draggable':true,'dragEnd':'nd'}}"));
        page.lazyMarker(j("{'col':'c','id':'far','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':3,'longitude':4}}}"));
        page.lazyShape(j("{'col':'s','id':'c','opts':{'center':{'latitude':1,'longitude':2},'radius':50}}"));
        AppTests.idle();
        assertEquals(1, map.getObjects(Marker.class).size()); // "near" waits for zoom 10

        map.moveCamera(CameraUpdateFactory.zoomTo(12)); // the user zooms in
        // The looper is advanced, so anything posted by the camera change runs before the markers
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Marker> markers = map.getObjects(Marker.class);
        assertEquals(2, markers.size());
        // near is at index 1 because it was added after far, when the zoom reached 12.
        Marker near = markers.get(1);
        assertTrue(near.isVisible());
        map.dragMarker(near, new LatLng(1.5, 2.5)); // added by the zoom, not by lazyMarker
        assertEquals("javascript:bridge.callbackKeep(\"nd\",{\"latitude\":1.5,\"longitude\":2.5})", js());
        // Zoom 5 is below near's minimum. The same Marker object is checked afterwards, so near is
        // expected to be hidden, not removed.
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(near.isVisible());

        Marker far = markers.get(0);
        Circle circle = map.getObjects(Circle.class).get(0);
        // 0 hides the whole marker collection c and the shape c in collection s.
        page.setOverlaysVis(j("{'markerCollections':{'c':0},'shapes':{'s':{'c':0}}}"));
        AppTests.idle();
        assertFalse(far.isVisible() || circle.isVisible());
        // 1 shows a single marker by id, even though its collection is hidden.
        page.setOverlaysVis(j("{'markers':{'c':{'far':1}}}"));
        AppTests.idle();
        assertTrue(far.isVisible());

        // clearMap is expected to answer at once, without an idle, and to leave no object of any
        // kind.
        page.clearMap("cleared");
        assertEquals("javascript:bridge.callbackOnce(\"cleared\")", js());
        assertTrue(map.getObjects(Object.class).isEmpty());
    }

    @Test
    public void m5TileLayerAddUpdateRemove() {
        open();
        page.tileLayer(j("{'id':'t','url':'http://127.0.0.1/tiles?','minZoom':2,'maxZoom':10}"));
        AppTests.idle();
        TileOverlay overlay = map.getObjects(TileOverlay.class).get(0);
        JoulTileLayer layer = (JoulTileLayer) ((Map<?, ?>) AppTests.get(a, "tileLayers")).get("t");
        // The tile URL is the given prefix followed by x, y and z as query parameters, e.g. 3, 5,
        // 4 gives x=3&y=5&z=4. Zoom 11 is above maxZoom 10, so it gives null.
        assertEquals("http://127.0.0.1/tiles?x=3&y=5&z=4", layer.getTileUrl(3, 5, 4).toString());
        assertNull(layer.getTileUrl(0, 0, 11));

        page.tileLayer(j("{'id':'t','url':'http://127.0.0.1/other?'}"));
        AppTests.idle();
        // A second call with id t is expected to reuse the same TileOverlay, and the layer object
        // read earlier serves the new URL.
        assertEquals(List.of(overlay), map.getObjects(TileOverlay.class));
        assertEquals("http://127.0.0.1/other?x=1&y=2&z=3", layer.getTileUrl(1, 2, 3).toString());

        // An empty url is expected to remove the layer and its overlay.
        page.tileLayer(j("{'id':'t','url':''}"));
        AppTests.idle();
        assertTrue(map.getObjects(TileOverlay.class).isEmpty());
    }

    @Test
    public void m10CallsBeforeTheMapIsReadyAreCarriedOutOnceItIs() {
        // The lifecycle is run by hand, with only create() at first, so the map view can be
        // reached before the activity starts and resumes.
        ActivityController<GartevanPublicActivity> c =
                Robolectric.buildActivity(GartevanPublicActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        a = c.get();
        MapViewTouchable view = (MapViewTouchable) AppTests.get(a, "mMap");
        // A slow map: the stand-in would hand it over on the next loop; hold it back until the page has called.
        view.onDestroy();
        c.start().postCreate(null).resume().visible();
        AppTests.idle();
        page = (JoulnativeBridgeMap) AppTests.bridge(a);
        page.ready();
        page.lazyMarker(j("{'col':'c','id':'a','opts':{'url':'" + DATA_ICON + "','pos':{'latitude':1,'longitude':2},'success':'ok'}}"));
        page.lazyShape(j("{'col':'s','id':'c','opts':{'center':{'latitude':1,'longitude':2},'radius':50}}"));
        AppTests.idle();
        // The calls have been made and idled, but there is no map yet, so nothing can have been
        // drawn.
        assertNull(AppTests.get(a, "googleMap"));

        // onCreate lets the view hand over the map; the held marker and circle are then expected
        // on it, and the marker's success answer is expected only now.
        view.onCreate(null);
        AppTests.idle();
        map = (GoogleMap) AppTests.get(a, "googleMap");
        assertEquals(1, map.getObjects(Marker.class).size());
        assertEquals(1, map.getObjects(Circle.class).size());
        assertEquals("javascript:bridge.callbackOnce(\"ok\",'c','a',{},true,true,null)", js());
    }
}
