/*
 * Read-only access to the east, north, south and west edges of an area.
 */
package com.lorrorio.code.lib.geo;

public interface Bounds
{
    float getEast();
    float getNorth();
    float getSouth();
    float getWest();
}
