/*
 * Declares no members, so a parsed image request only marks its presence.
 */
package com.lorrorio.code.android.web.bridge;

public class ImageParams {
}
