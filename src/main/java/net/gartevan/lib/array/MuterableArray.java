/*
 * Declares a public class with no fields or methods.
 */
package net.gartevan.lib.array;

public class MuterableArray {
}
