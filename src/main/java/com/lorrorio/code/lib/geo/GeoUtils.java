/*
 * Static helpers over GeoPlottable points: ranking by distance, a lower bound on separation and
 * speed from reported accuracies, geohash lookups and speed unit conversion. Distances all come
 * from FlatSphericalEarth.fastDistance. getGeohashes places three corners of a square around a
 * centre, then walks geohash cells column by column from the north-west corner, splitting them by
 * whether they lie within the radius bounding box.
 */
package com.lorrorio.code.lib.geo;

import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.hash.GeoHash;
import com.lorrorio.code.lib.geo.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoUtils
{
    public static void orderByAscendingDistanceFrom(GeoPlottable p, List<? extends GeoPlottable> geoPlottables)
    {
        QuickCompareByDistanceFromPoint comp = new QuickCompareByDistanceFromPoint(p);
        // Sorts the caller's list in place, so it must be modifiable; callers of getClosest see
        // their list reordered too.
        Collections.sort(geoPlottables, comp);
    }

    public static <T extends GeoPlottable> List<T> getClosest(GeoPlottable p, List<T> geoPlottables, int maxNumToReturn, float maxDistanceInMeters)
    {
        orderByAscendingDistanceFrom(p, geoPlottables);
        List<T> res = new ArrayList<T>();
        for (int i = 0, size = geoPlottables.size(); i < size; i ++)
        {
            // The list is now nearest first, so the first item past the count or at or beyond the
            // distance limit ends the scan; e.g. distances 10, 20, 50 with a 30 m limit return the
            // first two.
            if ((i < maxNumToReturn) &&
                (FlatSphericalEarth.fastDistance(geoPlottables.get(i), p) < maxDistanceInMeters))
            {
                res.add(geoPlottables.get(i));
            }
            else
            {
                break;
            }
        }
        return res;
    }

    private static class QuickCompareByDistanceFromPoint
        implements Comparator<GeoPlottable>
    {
        private GeoPlottable p;

        public QuickCompareByDistanceFromPoint(GeoPlottable p)
        {
            this.p = p;
        }

        @Override
        public int compare(GeoPlottable a, GeoPlottable b)
        {
            return Float.valueOf(FlatSphericalEarth.fastDistance(a, p))
                    .compareTo(Float.valueOf(FlatSphericalEarth.fastDistance(b, p)));
        }
    }

    public static float minDistance(GeoPlottable pos1, GeoPlottable pos2)
    {
        float dx = FlatSphericalEarth.fastDistance(pos1, pos2);
        // Both accuracies must be non-null; e.g. 100 m apart with accuracies 30 and 20 gives 50,
        // while 40 and 70 clamp to 0.
        float minDistance = dx - pos1.getAccuracy() - pos2.getAccuracy();

        if (minDistance > 0)
            return minDistance;
        else
            return 0;
    }

    /**
     * Return the calculated hash for this location for the purpose of similarity searching.
     * @param precisionInCharacters Desired precision characters count.
     * @return the geo hash
     */
    public static GeoHash geoHash(GeoPlottable position, int precisionInCharacters)
    {
        return GeoHash.withCharacterPrecision(position.getLatitude(), position.getLongitude(),
            precisionInCharacters);
    }

    public static float getMinTopSpeed(Location from, Location to)
    {
        float min = minDistance(from, to);

        // The absolute timestamp gap makes argument order irrelevant; e.g. 50 m over a gap of
        // 10000 gives 5. Equal timestamps give Infinity, or NaN at zero distance.
        return min/Math.abs(from.getTimestamp() - to.getTimestamp()) * 1000;
    }

    public static List<String> geohash8neighbors(String hash)
    {
        List<String> res = new ArrayList<String>();

        for (GeoHash gh : GeoHash.fromGeohashString(hash).getAdjacent())
        {
            res.add(gh.toBase32());
        }

        return res;
    }

    public static Set<String> getGeohashes(GeoPlottable radiusCenter, float radiusInMeters, int geoHashPrecisionInChars)
    {
        Set<String> insideHashes = new HashSet<String>();
        Set<String> onBorderHashes = new HashSet<String>();

        getGeohashes(radiusCenter, radiusInMeters, geoHashPrecisionInChars, insideHashes, onBorderHashes);

        // Border cells join the inside set, so callers get every visited cell.
        insideHashes.addAll(onBorderHashes);
        return insideHashes;
    }

    public static void getGeohashes(GeoPlottable radiusCenter, float radiusInMeters,
        int geoHashPrecisionInChars, Set<String> insideResult, Set<String> borderResult)
    {
        final BoundingBox boundingBox = BoundingBox.make(radiusCenter, radiusInMeters);
        final float d = radiusInMeters;

        try
        {
            // Offsets are eastward, then northward meters; NE shares NW's latitude and SW its
            // longitude, so the stop cells fall on the scanned row and column.
            GeoPlottable NW = FlatSphericalEarth.quickDirtyNextPosition(radiusCenter,-d, +d);

            // corners
            final GeoPlottable NE = FlatSphericalEarth.quickDirtyNextPosition(radiusCenter,+d, +d);
            final GeoPlottable SW = FlatSphericalEarth.quickDirtyNextPosition(radiusCenter, -d, -d);
            // the above contrivance is to cover all necessary geo hash checks

            GeoHash startHash = geoHash(NW, geoHashPrecisionInChars);

            GeoHash neHash = geoHash(NE, geoHashPrecisionInChars);

            GeoHash xcurr = startHash.clone();

            // Stopping on the cell east of NE's cell keeps NE's column in the scan, as the south
            // limit below does for SW's row.
            final String eastHash = neHash.getEasternNeighbour().toBase32();
            final GeoHash swHash = geoHash(SW, geoHashPrecisionInChars);
            GeoHash southLimit = swHash.getSouthernNeighbour();

            while (!xcurr.toBase32().equals(eastHash))
            {
                GeoHash ycurr = xcurr.clone();
                while (!ycurr.toBase32().equals(southLimit.toBase32()))
                {
                    // Results go into the caller's sets, which are not cleared first.
                    if (ycurr.within(boundingBox))
                    {
                        insideResult.add(ycurr.toBase32());
                    }
                    else
                    {
                        borderResult.add(ycurr.toBase32());
                    }
                    ycurr = ycurr.getSouthernNeighbour();
                }
                // the southern limit follows the current column eastwards
                southLimit = southLimit.getEasternNeighbour();
                xcurr = xcurr.getEasternNeighbour();
            }
        }
        catch (CloneNotSupportedException ex)
        {
            // shouldn't happen
        }
    }

    public static float toKmsPerHour(float metersPerSecond)
    {
        // 1 m/s is 3600 m per hour, i.e. 3.6 km/h; e.g. 10 m/s gives 36.
        return metersPerSecond * 3.6f;
    }

    public static float toMetersPerSecond(float kmsPerHour)
    {
        // Inverse of toKmsPerHour: 36 km/h gives 10 m/s.
        return kmsPerHour/3.6f;
    }
}
