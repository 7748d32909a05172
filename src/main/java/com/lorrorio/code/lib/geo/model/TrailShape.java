/*
 * Declares a path split into indexed segments: a segment count, each segment's latitude,
 * longitude, offset, end offset and length, whole-path values and a BoundingBox.
 */
package com.lorrorio.code.lib.geo.model;

import com.lorrorio.code.lib.geo.hash.BoundingBox;

public interface TrailShape {

	int getNumberOfSegments();

	float getOffset();

	float getOffset(int segmentIndex);

	float getLatitude(int segmentIndex);

	float getLongitude(int segmentIndex);

	float getEndOffset();

	float getEndOffset(int segmentIndex);

	float getLength();

	float getLength(int segmentIndex);

	BoundingBox getBounds();

}
