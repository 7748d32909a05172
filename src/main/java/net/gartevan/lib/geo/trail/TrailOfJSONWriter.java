/*
 * Writes a trail into a JSON appender in one of two layouts: parallel arrays of latitudes,
 * longitudes and midnight-relative times, or a list of position objects tagged with a provider.
 */
package net.gartevan.lib.geo.trail;

import java.io.IOException;

import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.io.json.JSONAppender;

public interface TrailOfJSONWriter extends TrailOf {

    /**
     * Each of the three arrays gets size entries, and index i in each refers to the same position.
     * dt holds getTimestampRelativeToMidnight, not the absolute time.
     */
    default void write(JSONAppender<?> destination) throws IOException {
        int s = size();
        destination.nextLevelObj();
        destination.writeKeyUnsafe("latitudes").nextLevelArr();
        int i = 0;
        for (;i<s;i++) {
            destination.nextEntry().writeValue(getLatitude(i));
        }
        destination.previousLevelArr();
        destination.writeKeyUnsafe("longitudes").nextLevelArr();
        for (i=0;i<s;i++) {
            destination.nextEntry().writeValue(getLongitude(i));
        }
        destination.previousLevelArr();
        destination.writeKeyUnsafe("dt").nextLevelArr();
        for (i=0;i<s;i++) {
            destination.nextEntry().writeValue(getTimestampRelativeToMidnight(i));
        }
        destination.previousLevelArr();
        destination.previousLevelObj();
    }

    /**
     * An end of 0 means through the last position; start is inclusive and end exclusive. Example:
     * with size 5, start 2 and end 0, positions 2, 3 and 4 are written with their absolute
     * timestamps.
     */
    default void write(long provider, int start, int end, JSONAppender<?> destination) throws IOException {
        if (end==0) {
            end = size();
        }
        destination.nextLevelObj();
        destination.writeKeyUnsafe("provider").writeValue(provider);
        destination.writeKeyUnsafe("positions").nextLevelArr();
        int i = start;
        for (;i<end;i++) {
            destination.nextEntry();
            destination.nextLevelObj();
            destination.writeKeyUnsafe("timestamp");
            destination.writeValue(getTimestamp(i));
            destination.writeKeyUnsafe("latitude");
            destination.writeValue(getLatitude(i));
            destination.writeKeyUnsafe("longitude");
            destination.writeValue(getLongitude(i));
            destination.previousLevelObj();
        }
        destination.previousLevelArr();
        destination.previousLevelObj();
    }

}
