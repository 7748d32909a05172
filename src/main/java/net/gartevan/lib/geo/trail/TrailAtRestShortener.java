/*
 * Holds two trails, a deglitched one and one for the shortened result, as final fields, with no
 * behaviour of its own.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.geo.TrailOf;

public class TrailAtRestShortener {

    final TrailOf deglitched;
    final TrailOf shortened;

    public TrailAtRestShortener(TrailOf deglitched, TrailOf shortened) {
        this.deglitched = deglitched;
        this.shortened = shortened;
    }

}
