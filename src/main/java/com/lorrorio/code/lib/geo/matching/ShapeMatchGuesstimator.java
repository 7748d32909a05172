package com.lorrorio.code.lib.geo.matching;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.geo.model.TrailShape;

/**
 * Clips trail shapes against a (lon, lat) bounding box, and maps offsets along a shape back to positions.
 *
 */
public class ShapeMatchGuesstimator {

    /**
     * These are bit flags combined with |. A point is inside only when the code is 0.
     */
    public static final int INSIDE = 0; // 0000
    public static final int LEFT   = 1; // 0001
    public static final int RIGHT  = 2; // 0010
    public static final int BOTTOM = 4; // 0100
    public static final int TOP    = 8; // 1000

    /**
     * These are offset ranges along a shape, kept as a singly linked list. add returns the new
     * head, so the newest range comes first.
     */
    public static class Clipped {
        public final float   start;
        public float         end;
        Clipped              next;

        public Clipped(final float start, final float end) {
            this.start = start;
            this.end = end;
        }

        Clipped(final float start, final float end, final Clipped next) {
            this(start, end);
            this.next = next;
        }

        /**
         * aggregating contiguous parts, otherwise chaining a new clip in front of this one
         */
        public Clipped add(final float start, final float end) {
            // Exact equality merges a range that starts where the previous one ended. Consecutive
            // whole segments meet this because each segment starts at the previous one's offset.
            if (start == this.end) {
                this.end = end;
                return this;
            } else {
                return new Clipped(start, end, this);
            }
        }

        public boolean hasNext() {
            return this.next != null;
        }

        public Clipped next() {
            return this.next;
        }

        public float length() {
            return this.end - this.start;
        }

        @Override
        public String toString() {
            return "[start=" + (int) this.start + " end=" + (int) this.end + (this.hasNext() ? " next=" + this.next : "") + "]";
        }

    }

    /**
     * With cohen sutherland encoding with min/max bound set (lon, lat)
     */
    public static int outcode(final float x, final float y, final float minX, final float minY, final float maxX, final float maxY) {
        int outcode = INSIDE;
        // check horizontal line
        if (x < minX) {
            outcode |= LEFT;
        } else if (x > maxX) {
            outcode |= RIGHT;
        }
        // check vertical line
        if (y < minY) {
            outcode |= BOTTOM;
        } else if (y > maxY) {
            outcode |= TOP;
        }
        return outcode;
    }

    /**
     * Cohen-Sutherland clipping of each segment of the shape against (lonMin, latMin) - (lonMax, latMax), returning the
     * clipped offset ranges along the shape
     */
    public static Clipped clipFast(final TrailShape shape, final float lonMin, final float latMin, final float lonMax, final float latMax) {

        // aggregated clips (results)
        Clipped aggr = null;

        // segment ends (current: a, next: b), x being the latitude and y the longitude
        float xa = shape.getLatitude(0), xb;
        float ya = shape.getLongitude(0), yb;

        float oa = shape.getOffset(0);
        float clipped_length;
        float ob;

        final int shape_segment_count = shape.getNumberOfSegments();
        for (int i = 0; i < shape_segment_count; i++) {

            clipped_length = shape.getLength(i);

            // point for the next iteration
            xb = shape.getLatitude(i + 1);
            yb = shape.getLongitude(i + 1);
            ob = shape.getOffset(i + 1);

            // Zero-length segments are skipped, but the offsets still advance at the end of the
            // loop.
            if (ya != yb || xa != xb) { // trivial reject if it's a null edge
                // Arguments go in (lon, lat) order to match the bound parameters.
                int oa_cs_outcode = outcode(ya, xa, lonMin, latMin, lonMax, latMax);
                int ob_cs_outcode = outcode(yb, xb, lonMin, latMin, lonMax, latMax);

                if ((oa_cs_outcode | ob_cs_outcode) == 0) {
                    // segment fully inside: no trimming needed
                    if (aggr == null) {
                        aggr = new Clipped(oa, ob);
                    } else {
                        aggr = aggr.add(oa, ob);
                    }
                } else if ((oa_cs_outcode & ob_cs_outcode) == 0) {

                    // end point of the segment, moved to the clip boundary when outside
                    float xc = xb, yc = yb, clipped_ob = ob;

                    // Each pass moves one outside end onto a boundary. The loop exits once both
                    // ends are inside (kept) or they share an outside bit (dropped).
                    while (true) {
                        if ((oa_cs_outcode | ob_cs_outcode) == 0) {
                            // ignore clipped segments that are too short
                            if (clipped_length < 1e-2) {
                                break;
                            }
                            if (aggr == null) {
                                aggr = new Clipped(oa, clipped_ob);
                            } else {
                                aggr = aggr.add(oa, clipped_ob);
                            }
                            break;
                        }
                        if ((oa_cs_outcode & ob_cs_outcode) != 0) { /* trivial reject */
                            break;
                        }

                        float t; // parametric constant of the intersection along the segment
                        // [xi,yi] the intersection with the clip boundary
                        float xi, yi;

                        // When both ends are outside, end a is moved first.
                        int outcode_out = ((oa_cs_outcode != 0) ? oa_cs_outcode : ob_cs_outcode);

                        if ((outcode_out & TOP) != 0) {
                            // t is the fraction from a toward c. For example, xa 0, xc 10 and
                            // latMax 4 give t 0.4. The other end cannot also be TOP here, so xc -
                            // xa is non-zero.
                            t = (latMax - xa) / (xc - xa);
                            yi = ya + (yc - ya) * t;
                            xi = latMax;
                        } else if ((outcode_out & BOTTOM) != 0) {
                            t = (latMin - xa) / (xc - xa);
                            yi = ya + (yc - ya) * t;
                            xi = latMin;
                        } else if ((outcode_out & RIGHT) != 0) {
                            t = (lonMax - ya) / (yc - ya);
                            xi = xa + (xc - xa) * t;
                            yi = lonMax;
                        } else if ((outcode_out & LEFT) != 0) {
                            t = (lonMin - ya) / (yc - ya);
                            xi = xa + (xc - xa) * t;
                            yi = lonMin;
                        } else {
                            xi = 0.0F;
                            yi = 0.0F;
                            t = 1.0F;
                        }

                        // move the outside end point to the clip boundary
                        if (outcode_out == oa_cs_outcode) {
                            oa_cs_outcode = outcode(yi, xi, lonMin, latMin, lonMax, latMax);

                            // For example, length 100 and t 0.25 move oa forward by 25 and leave a
                            // length of 75.
                            oa += t * clipped_length;
                            clipped_length *= (1.0F - t);
                            xa = xi;
                            ya = yi;
                        } else {
                            ob_cs_outcode = outcode(yi, xi, lonMin, latMin, lonMax, latMax);

                            // t is measured from the already moved a, so the tail (1 - t) is cut
                            // and the length becomes t times the remainder.
                            clipped_ob -= (1.0F - t) * clipped_length;
                            clipped_length *= t;
                            xc = xi;
                            yc = yi;
                        }
                    }
                }
            }

            // The next segment starts from the unclipped point b, because xa/ya may have been
            // moved onto a boundary.
            xa = xb;
            ya = yb;

            oa = ob;

        }

        // This is null when no part of the shape lies in the box. Otherwise the head is the last
        // range added.
        return aggr;
    }

    public static TrailPositionEstimate match(final TrailShape shape, final ShapeMatchedPositionGuesstimate pointGuesstimate) {
        final float pos = pointGuesstimate.getPos();
        // The position is made relative to the start of the shape.
        float pos_in_shape = pos - shape.getOffset();

        if (pos_in_shape > shape.getLength()) {
            return null;
        }

        int i = 0;
        float clipped_length = 0.0F;

        final int shape_segment_count = shape.getNumberOfSegments();
        int last = shape_segment_count - 1;
        // Segment lengths are subtracted until the position falls within one. The last segment
        // takes any remainder, so i never exceeds last.
        while (i < last) {
            clipped_length = shape.getLength(i);
            if (!(pos_in_shape > clipped_length)) {
                break;
            }
            pos_in_shape = pos_in_shape - clipped_length; // remaining position to come in next clipped length
            i++;
        }

        // For example, a segment length of 50 and a remainder of 20 give 0.4, i.e. 40% of the way
        // from point i toward i + 1.
        final float t_frac = pos_in_shape / shape.getLength(i); // fraction of distance relative to start point of clip
        final float frac = (1 - t_frac);

        return new TrailPositionEstimate( //
                frac * shape.getLatitude(i) + t_frac * shape.getLatitude(i + 1), /* lat offset */
                frac * shape.getLongitude(i) + t_frac * shape.getLongitude(i + 1), /* lon offset */
                pointGuesstimate.getAccuracy(), //
                pointGuesstimate.getTimestamp() //
        );
    }

}
