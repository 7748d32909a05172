/*
 * Checks how JoulnativeBridgeMap's page calls, each given as a JSON string, move and query the
 * GoogleMap and answer through JavaScript callbacks. Each test opens the app through AppTests and
 * makes the bridge ready. It then calls bridge methods and reads back either the map's state or
 * the last JavaScript string the activity ran. Camera moves are animated, so their results are
 * read only after settle() advances the main looper's clock; other calls need only
 * AppTests.idle().
 */
package com.lorrorio.code.android.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lorrorio.code.android.map.bridge.JoulnativeBridgeMap;
import com.lorrorio.code.gartevan.android.AppTests;
import com.lorrorio.code.gartevan.android.GartevanPublicActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** M6-M9: the page moves and queries the map through joulnative; the stand-in's GoogleMap shows the result. */
@RunWith(RobolectricTestRunner.class)
public class MapCameraJobsTest {
    /**
     * Set afresh by open() at the start of every test.
     */
    private GartevanPublicActivity a;
    private JoulnativeBridgeMap page;
    private GoogleMap map;
    private MapViewTouchable view;

    private void open() {
        a = AppTests.start().get();
        page = (JoulnativeBridgeMap) AppTests.bridge(a);
        page.ready();
        // The map and its view are fetched from the activity through AppTests.get.
        map = (GoogleMap) AppTests.get(a, "googleMap");
        view = (MapViewTouchable) AppTests.get(a, "mMap");
    }

    private static String j(String s) {
        // Single quotes in the test text become JSON double quotes, e.g. {'zoom':12} gives
        // {"zoom":12}. Any real apostrophe in the text would be changed too.
        return s.replace('\'', '"');
    }

    private String js() {
        return AppTests.lastJs(a);
    }

    /** Lets the camera animation (600 ms) and the idle messages after it run. */
    private static void settle() {
        // Advances the looper clock by one second and runs every message that falls due in that
        // time, which covers the 600 ms animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void m6ControlMapMovesTheCameraAndAnswersSuccess() {
        open();
        page.controlMap(j("{'center':{'latitude':48.85,'longitude':2.35},'zoom':12,'success':'done'}"));
        // Read immediately after the call: the success callback is expected only once the camera
        // animation has finished.
        assertNotEquals("javascript:bridge.callbackOnce(\"done\")", js()); // not before the camera is done
        settle();
        CameraPosition c = map.getCameraPosition();
        // Built from floats, so the expected value carries float rounding; the map's target is
        // expected to equal it exactly.
        assertEquals(new LatLng(48.85f, 2.35f), c.target);
        assertEquals(12, c.zoom, 0);
        assertEquals("javascript:bridge.callbackOnce(\"done\")", js());

        // A pan of 100 in x and 0 in y is expected to move the camera east only, leaving the
        // latitude unchanged within 1e-4.
        page.controlMap(j("{'panX':100,'panY':0}"));
        settle();
        assertTrue(map.getCameraPosition().target.longitude > 2.36);
        assertEquals(48.85f, map.getCameraPosition().target.latitude, 1e-4);

        page.controlMap(j("{'bounds':[{'latitude':40,'longitude':-5},{'latitude':50,'longitude':10}]}"));
        settle();
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        // Both corners are expected inside the visible region, which means the camera fits the
        // whole of the bounds.
        assertTrue(seen.contains(new LatLng(40, -5)) && seen.contains(new LatLng(50, 10)));

        page.controlMap(j("{'type':2,'traffic':true}"));
        // Map type and traffic are not animated, so an ordinary idle is enough.
        AppTests.idle();
        // 2 is GoogleMap.MAP_TYPE_SATELLITE.
        assertEquals(2, map.getMapType());
        assertTrue(map.isTrafficEnabled());

        // With the camera tilted by the user, the move still happens and answers.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(map.getCameraPosition().target, 12, 45, 0)));
        page.controlMap(j("{'center':{'latitude':40.5,'longitude':-74},'success':'tilted'}"));
        settle();
        assertEquals(new LatLng(40.5f, -74f), map.getCameraPosition().target);
        assertEquals("javascript:bridge.callbackOnce(\"tilted\")", js());
    }

    @Test
    public void m7MapViewLayoutPaddingHideAndSnapshot() {
        open();
        page.mapView(j("{'height':'50%','padding':[10,20]}"));
        AppTests.idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // A height of 50% is expected to become half of the activity's available height, in
        // pixels.
        assertEquals(a.getHeightAvailable() / 2, lp.height);
        // The density is truncated to an int, e.g. 1.5 becomes 1, and the expected padding uses
        // the same truncated value.
        int d = (int) a.getDensity();
        // [10,20] is expected to pad 10 vertically and 20 horizontally, each scaled by the
        // density.
        assertArrayEquals(new int[] {20 * d, 10 * d, 20 * d, 10 * d}, (int[]) AppTests.get(map, "padding"));

        page.mapView(j("{'hide':true}"));
        AppTests.idle();
        // Hiding is expected to detach the view from its parent, not just make it invisible.
        assertNull(view.getParent());
        page.mapView(j("{'hide':false}"));
        AppTests.idle();
        assertNotNull(view.getParent());

        page.mapView(j("{'snapshot':'png','callback':'snap'}"));
        String answer = js(), head = "javascript:bridge.callbackOnce(\"snap\",{\"base64\":\"data:image/png;base64,";
        assertTrue(answer.startsWith(head) && answer.endsWith("\"})"));
        // The base64 text sits inside a JSON string. The trailing three characters "}) are cut
        // off, and the two-character \n escapes are removed, because the MIME decoder would skip
        // the backslash but keep the n.
        byte[] png = Base64.getMimeDecoder().decode(answer.substring(head.length(), answer.length() - 3).replace("\\n", ""));
        // Bytes 16 to 23 of a PNG are the IHDR width and height as big-endian ints, after the
        // 8-byte signature and the chunk's length and type; ByteBuffer reads big-endian by
        // default.
        ByteBuffer size = ByteBuffer.wrap(png, 16, 8); // the PNG's IHDR: width, height
        assertEquals(view.getWidth(), size.getInt());
        assertEquals(view.getHeight(), size.getInt());
    }

    @Test
    public void m8WithinBoundsDragAndLongClick() {
        open();
        // The camera is centred first, so that the next position is on screen and the one near -74
        // is not.
        page.controlMap(j("{'center':{'latitude':48.85,'longitude':2.35},'zoom':12}"));
        settle();
        page.withinBounds(j("{'pos':{'latitude':48.85,'longitude':2.35},'onDisplayed':'in','onNotDisplayed':'out'}"));
        assertEquals("javascript:bridge.callbackOnce(\"in\")", js());
        page.withinBounds(j("{'pos':{'latitude':40.7,'longitude':-74},'onDisplayed':'in','onNotDisplayed':'out'}"));
        assertEquals("javascript:bridge.callbackOnce(\"out\")", js());

        page.onDragMap("drag");
        // Idled before the touch events, so anything the registration posts has already run.
        AppTests.idle();
        long t = SystemClock.uptimeMillis();
        // A down, then a move of 40 by 30 px 50 ms later; the callback is expected after the move
        // alone, with no up event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 130, 0));
        // Repeatable events are expected through callbackKeep, while one-off answers such as
        // success arrive through callbackOnce.
        assertEquals("javascript:bridge.callbackKeep(\"drag\")", js());

        page.onLongClickMap("long");
        AppTests.idle();
        map.longClickMap(new LatLng(1.5, 2.5));
        assertEquals("javascript:bridge.callbackKeep(\"long\",{\"latitude\":1.5,\"longitude\":2.5})", js());
    }

    /** The platform's geocoding service: answers the places the test gives, for a name or a position; fails when there are none (offline). */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Set by each test before it geocodes: null makes both lookups throw, and an empty list
         * makes them return no places. The field is static, so its value carries over to later
         * tests unless a test sets it again.
         */
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            return answer(max);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            return answer(max);
        }

        private static List<Address> answer(int max) throws IOException {
            if (places == null) {
                throw new IOException("offline");
            }
            // Caps the answer at max, e.g. max 5 with one place returns that one place. subList
            // returns a view of the test's list, not a copy.
            return places.subList(0, Math.min(max, places.size()));
        }
    }

    /**
     * The Config annotation puts PlacesGeocoder in place of Geocoder for this test only.
     */
    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void m9GeocodeAnswersPlacesForAnAddressOrAPosition() {
        open();
        Address place = new Address(Locale.FRANCE);
        place.setLatitude(48.85);
        place.setLongitude(2.35);
        place.setSubThoroughfare("12");
        place.setThoroughfare("Rue de Rivoli");
        place.setLocality("Paris");
        PlacesGeocoder.places = List.of(place);
        // The place's name is expected to join the street number, route and locality; the accuracy
        // is expected as 0.0.
        String answer = "javascript:bridge.callbackOnce(\"ok\",[{\"location\":{\"latitude\":48.85,\"longitude\":2.35,\"accuracy\":0.0},"
                + "\"address\":{\"name\":\"12 Rue de Rivoli, Paris\",\"locality\":\"Paris\",\"route\":\"Rue de Rivoli\",\"street_number\":\"12\"}}])";
        page.geocode(j("{'request':{'address':'12 rue de Rivoli, Paris'},'success':'ok','error':'ko'}"));
        assertEquals(answer, js());
        // A lookup by position is answered with the same place, so only the callback name differs.
        page.geocode(j("{'request':{'latLon':{'latitude':48.85,'longitude':2.35}},'success':'ok2','error':'ko'}"));
        assertEquals(answer.replace("\"ok\"", "\"ok2\""), js());
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void m9GeocodeErrorWhenNoPlaceOrNoService() {
        open();
        // An empty list is expected to produce the error callback, just as a failing service does
        // below.
        PlacesGeocoder.places = List.of();
        page.geocode(j("{'request':{'address':'nowhere'},'success':'ok','error':'none'}"));
        assertEquals("javascript:bridge.callbackOnce(\"none\")", js());
        PlacesGeocoder.places = null;
        page.geocode(j("{'request':{'address':'Paris'},'success':'ok','error':'offline'}"));
        assertEquals("javascript:bridge.callbackOnce(\"offline\")", js());
    }
}
