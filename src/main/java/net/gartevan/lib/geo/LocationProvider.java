/*
 * Names the sources a position can come from: unknown, raw fixes, and positions derived by
 * guessing, shape matching or rest smoothing. A code outside 0 to 4 has no constant.
 */
package net.gartevan.lib.geo;

/**
 * Where a position comes from. The ordinal is the provider code byte stored with positions, so
 * constants are only ever appended. The first three match TrailPositionEstimate's TYPE_UNKNOWN,
 * TYPE_RAW and TYPE_GUESSTIMATE, which its getLocationProviderCode returns; 0 is PosE6's default.
 */
public enum LocationProvider {
	UNKNOWN,
	RAW,
	GUESSTIMATE,
	/** Interpolated along a shape by the shape matcher. */
	SHAPEMATCHER,
	/** Barycenter put in place of the wandering positions of a trail at rest. */
	NOT_MOVING_POLATION
}
