/*
 * Writes a trail as a minimal GPX document with one track and one segment, holding one trkpt per
 * position in index order.
 */
package net.gartevan.lib.geo.trail;

import java.io.IOException;

import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.io.xml.GpxWriter;

public interface TrailOfGpxWriter {

    default void fileMinimal(TrailOf trail, GpxWriter destination, String name) throws IOException {
        destination.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        destination
                .gpx().trk().name().write(name).back()
                .trkseg();

        int s = trail.size();
        int i =0;
        for (;i<s;i++) {
            destination
                    .trkpt(trail.getLatitude(i),trail.getLongitude(i),trail.getTimestamp(i)).back();
        }

        // The three back calls close trkseg, trk and gpx, matching the elements opened above.
        destination
                .back().back().back();
    }

}
