/*
 * Checked exception for a position that fails validation; TrailPositionEstimate.checkLocation
 * throws it with a message describing the location.
 */
package com.lorrorio.code.lib.geo.model;

public class InvalidLocationException extends Exception {

    private static final long serialVersionUID = 4822647007243195315L;

    public InvalidLocationException() {
	super();
    }

    public InvalidLocationException(String comment) {
	super(comment);
    }
}
