/*
 * Two tests over small utilities. The first covers colour parsing and similarity, accent and
 * punctuation stripping, file-name formatting, native version comparison, and coordinate JSON
 * written through custom Gson adapters. The second feeds malformed or out-of-range JSON and
 * expects the wrapper's InvalidJsonException, or Gson's JsonParseException from the adapter.
 */
package net.gartevan.lib;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lorrorio.code.lib.geo.GeoPlottable;
import com.lorrorio.code.lib.geo.SimpleLatLng;
import com.lorrorio.code.lib.geo.model.Location;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.gson.GeoPlottableAdapter;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.lorrorio.code.lib.json.gson.LocationAdapter;
import com.lorrorio.code.lib.mobile.MobileUtils;

import org.junit.Test;

public class MiscJobTest {

	@Test
	public void colorsNamesVersionsAndJson() throws Exception {
		// Spaces around a colour name are accepted, and the name becomes upper-case hex.
		RGBColor red = new RGBColor(" red ");
		assertEquals("#FF0000", red.toCSSColor());
		assertTrue(red.isSimilar("#FA0A05") && !red.isSimilar("navy") && red.hasSimilarHue("black") && !red.hasSimilarHue("white"));
		// The three-digit hex form gives no CSS colour here.
		assertNull(new RGBColor("#FFF").toCSSColor());
		assertEquals("Cafe creme d'ete", StringUtils.stripAccents("Café crème d'été"));
		assertEquals("Cafe-creme ete_1", StringUtils.stripAccentsAndNonAlphanumeric("Café-crème, été_1!"));
		// As expected here, the apostrophe becomes "&#39", the digit 2 is dropped while its spaces
		// stay, and accented letters are kept.
		assertEquals("Caf&#39s  été", StringUtils.stripNonAlphanumeric("Caf's 2 été"));
		assertEquals("Ete_2024.zip", FileNameFormatter.zip().formatName("Eté,2024"));
		assertEquals("ete.csv", FileNameFormatter.csv().formatName("été.csv"));
		// Versions compare part by part as numbers, so 10 beats 9, and a shorter prefix ranks
		// below its longer form.
		assertTrue(MobileUtils.compareNativeVersion("1.10.0", "1.9") > 0 && MobileUtils.compareNativeVersion("1.2", "1.2.1") < 0);
		// A null version ranks below any other.
		assertTrue(MobileUtils.compareNativeVersion("2.0", "2.0") == 0 && MobileUtils.compareNativeVersion(null, "1") < 0);

		SimpleLatLng paris = GsonWrapper.get().fromJson("{\"latitude\":48.5,\"longitude\":2.25}", SimpleLatLng.class);
		assertEquals(new SimpleLatLng(48.5f, 2.25f), paris);
		assertNotEquals(paris.hashCode(), new SimpleLatLng(40.5f, -3.75f).hashCode());
		Gson gson = new GsonBuilder().registerTypeAdapter(GeoPlottable.class, new GeoPlottableAdapter())
				.registerTypeAdapter(Location.class, new LocationAdapter()).create();
		// Through the GeoPlottable adapter a point is written as a bare latitude/longitude object.
		assertEquals("{\"latitude\":48.5,\"longitude\":2.25}", gson.toJson(paris, GeoPlottable.class));
		assertTrue(gson.toJson(new TrailPositionEstimate(48.5f, 2.25f, 9f, 1000L), Location.class).contains("\"timestamp\":1000"));
	}

	@Test
	public void badJsonIsRefused() {
		// A latitude of 95 is out of range, "{oops" is cut short, and the empty string holds no
		// value, so each must throw.
		for (String json : new String[] {"{\"latitude\":95,\"longitude\":2}", "{oops", ""}) {
			try {
				GsonWrapper.get().fromJson(json, SimpleLatLng.class);
				fail(json);
			} catch (InvalidJsonException expected) {}
		}
		try {
			// A "type" the adapter does not know is refused.
			new GsonBuilder().registerTypeAdapter(GeoPlottable.class, new GeoPlottableAdapter()).create()
					.fromJson("{\"type\":\"Nowhere\",\"properties\":{}}", GeoPlottable.class);
			fail();
		} catch (JsonParseException expected) {}
	}
}
