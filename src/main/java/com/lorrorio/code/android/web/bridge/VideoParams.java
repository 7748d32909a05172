/*
 * Declares an empty class with no fields or behavior.
 */
package com.lorrorio.code.android.web.bridge;

public class VideoParams {
}
