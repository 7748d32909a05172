/*
 * Writes one two-point trail as minimal GPX and as JSON, sends java.util.logging records through
 * HTMLogHandler into HTML, and builds nested HTML tags, comparing each output string exactly. The
 * trail keeps its times as offsets from a midnight origin, as the JSON dt array shows, and the GPX
 * output turns them back into absolute UTC times.
 */
package net.gartevan.lib.io.html;

import static org.junit.Assert.*;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.gartevan.lib.geo.trail.TrailE6WithOrigin;
import net.gartevan.lib.geo.trail.TrailOfGpxWriter;
import net.gartevan.lib.io.json.JSONStringBuilder;
import net.gartevan.lib.io.xml.GpxWriter;

import org.junit.Test;

public class TextOutputJobTest {

	@Test
	public void gpxJsonAndHtml() throws Exception {
		// 80000000 ms after midnight is 22:13:20, the first GPX time; the second point is 60 s
		// later.
		long midnight = 1699920000000L; // 2023-11-14T00:00Z
		TrailE6WithOrigin trail = new TrailE6WithOrigin(new int[] {48500000, 48750000}, new int[] {2250000, 2500000},
				new long[] {midnight + 80000000, midnight + 80060000}, midnight);
		StringBuilder gpx = new StringBuilder();
		new TrailOfGpxWriter() {}.fileMinimal(trail, new GpxWriter(gpx), "walk");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"GpxWriter\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<trk><name>walk</name><trkseg><trkpt lat=\"48.500000\" lon=\"2.250000\"><time>2023-11-14T22:13:20Z</time></trkpt>"
				+ "<trkpt lat=\"48.750000\" lon=\"2.500000\"><time>2023-11-14T22:14:20Z</time></trkpt></trkseg></trk></gpx>", gpx.toString());

		JSONStringBuilder json = new JSONStringBuilder(new StringBuilder());
		trail.write(json);
		json.nextLevelArr().nextEntry().writeValue("say \"hi\"").nextEntry().writeValue((String) null).previousLevelArr();
		// With these arguments the output holds provider 7 and only the second position, with the
		// absolute timestamp 1699920000000 + 80060000 = 1700000060000.
		trail.write(7, 1, 0, json);
		assertEquals("{\"latitudes\":[48.5,48.75],\"longitudes\":[2.25,2.5],\"dt\":[80000000,80060000]}[\"say \\\"hi\\\"\",null]"
				+ "{\"provider\":7,\"positions\":[{\"timestamp\":1700000060000,\"latitude\":48.75,\"longitude\":2.5}]}", json.toString());

		NaiveStringBuilder html = new NaiveStringBuilder();
		Logger log = Logger.getLogger("h12.TextOutputJobTest");
		log.setUseParentHandlers(false);
		HTMLogHandler handler = new HTMLogHandler(html, log);
		log.info("a<b");
		log.log(Level.INFO, "x {0}", 5);
		log.warning("careful");
		log.log(Level.SEVERE, "boom", new IllegalStateException("bad"));
		handler.close();
		log.info("after close");
		// The expected HTML shows < escaped, the {0} parameter filled in, the WARNING wrapped in
		// strong, and the thrown exception as a details block whose summary is the message,
		// followed by the stack trace as spans.
		assertTrue(html.toString(), html.toString().startsWith("<span>a&lt;b</span><br><span>x 5</span><br><span><strong>careful</strong></span><br>"
				+ "<details><summary>boom</summary><span>IllegalStateException: bad</span><br><span> at net.gartevan"));
		assertTrue(html.toString().endsWith("</span><br></details>"));
		html.getStringBuilder().setLength(0);
		// back closes the a tag and backAll closes whatever is still open, here the div.
		html.div("class='x'").a("http://127.0.0.1/").write("link").back().backAll();
		assertEquals("<div class='x'><a href='http://127.0.0.1/'>link</a></div>", html.toString());
	}
}
