/*
 * Turns string layout hints (sizes and edge offsets in pixels, percentages or "fill") into Android
 * frame placement. getRect resolves the six fields against a container size into a Rect, using
 * computePixel to parse each value. getLayout then converts such a Rect into
 * FrameLayout.LayoutParams margins, size and gravity, and may clamp the Rect in place, so the
 * caller's Rect object is changed. hasLayout decides whether any of this applies.
 */
package com.lorrorio.code.android.web.bridge;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.lorrorio.code.lib.json.JsonSpawn;

import java.util.logging.Logger;

public class LayoutControls implements JsonSpawn {

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Static
    public static final String FILL_PARENT = "fill";
    public static final String WRAP_CONTENT = "wrap";

    private static final Logger log = Logger.getLogger(LayoutControls.class.getName());
    private static final long serialVersionUID = 1552550589443231596L;

    public String callback;

    // top, left, bottom, right, width, height
    public String width, height, top, left, bottom, right;

    public LayoutControls() {
    }

    @Override
    public boolean isValid() {
        return hasLayout();
    }

    public boolean hasLayout() {
        return width != null || height != null || left != null || top != null || bottom != null || right != null;
    }

    public FrameLayout.LayoutParams getLayout(FrameLayout.LayoutParams toFill, Rect rect, float maxHeight, float maxWidth, boolean forceSize) {
        log.fine("### LAYOUT top =" + top + " left =" +
                left + " bottom =" + bottom + " right =" + right

                + " width=" + width + " height=" + height + ", maxH=" + maxHeight + " maxW=" + maxWidth);

        // A "fill" size always wins; otherwise the rect may still be promoted to fill below.
        boolean fillHorizontally = width != null && width.equals("fill"), fillVertically = height != null && height.equals("fill");

        // Unless forceSize is set, a rect covering the whole axis becomes MATCH_PARENT, and one
        // overflowing it is clamped on one side only: when top is negative the bottom is left as
        // is.
        if(!forceSize){
            if (!fillVertically) {
                if (rect.top <= 0 && rect.bottom >= maxHeight) {
                    fillVertically = true;
                } else {
                    if (rect.top < 0) rect.top = 0;
                    else if (rect.bottom > maxHeight) rect.bottom = (int) maxHeight;
                }
            }

            if (!fillHorizontally) {
                if (rect.left <= 0 && rect.right >= maxWidth) {
                    fillHorizontally = true;
                } else {
                    if (rect.left < 0) rect.left = 0;
                    else if (rect.right > maxWidth) rect.right = (int) maxWidth;
                }
            }
        }

        int gravity = 0;

        // Example: maxWidth 1080 and rect left 100, right 600 give leftMargin 100, rightMargin 480
        // and width 500, anchored by LEFT gravity.
        if (fillHorizontally) {
            toFill.width = FrameLayout.LayoutParams.MATCH_PARENT;
            toFill.leftMargin = toFill.rightMargin = 0;
        } else {
            toFill.leftMargin = rect.left;
            toFill.rightMargin = (int) maxWidth - rect.right;
            toFill.width = rect.right - rect.left;
            gravity = gravity | Gravity.LEFT;
        }
        if (fillVertically) {
            toFill.height = FrameLayout.LayoutParams.MATCH_PARENT;
            toFill.topMargin = toFill.bottomMargin = 0;
        } else {
            toFill.topMargin = rect.top;
            toFill.bottomMargin = (int) maxHeight - rect.bottom;
            toFill.height = rect.bottom - rect.top;
            gravity = gravity | Gravity.TOP;
        }
        // Gravity stays 0 when both axes fill, leaving the existing gravity of toFill untouched.
        if (gravity > 0) toFill.gravity = gravity;
        return toFill;
    }

    public Rect getRect(float maxHeight, float maxWidth, float pixelRatio, boolean forceSize) {

        Integer l = null, t = null, r = null, b = null;
        Integer width = null, height = null;

        // Returns null when no field is set, so callers must check before passing the result to
        // getLayout.
        if(this.width == null && this.height == null && left == null && right == null && top == null && bottom == null) return null;

        // With forceSize off, a size larger than the container is not kept as a size; the far edge
        // is pinned to the container border instead, while a negative size collapses to 0 at the
        // origin. A NumberFormatException from a size value is not caught here and reaches the
        // caller.
        if (this.width != null) {
            if (this.width.equals(FILL_PARENT)) {
                r = (int) maxWidth;
                l = 0;
            } else {
                int px = computePixel(this.width, maxWidth, pixelRatio);
                if (px < 0) {
                    width = 0;
                    l = 0;
                } else if (forceSize || px <= maxWidth) {
                    width = px;
                } else r = (int) maxWidth;
            }
        }

        if (this.height != null) {
            if (this.height.equals(FILL_PARENT)) {
                t = 0;
                b = (int) maxHeight;
            } else {
                int px = computePixel(this.height, maxHeight, pixelRatio);
                if (px < 0) {
                    height = 0;
                    t = 0;
                } else if (forceSize || px <= maxHeight) {
                    height = px;
                } else b = (int) maxHeight;
            }
        }

        // Edge offsets override edges derived from sizes; right and bottom are measured inward
        // from the far border, and an unparsable offset is ignored.
        if (left != null) {
            try {
                l = computePixel(left, maxWidth, pixelRatio);
            } catch (NumberFormatException exc) {
            }
        }
        if (right != null) {
            try {
                r = (int) maxWidth - computePixel(right, maxWidth, pixelRatio);
            } catch (NumberFormatException exc) {
            }
        }
        if (top != null) {
            try {
                t = computePixel(top, maxHeight, pixelRatio);
            } catch (NumberFormatException exc) {
            }
        }
        if (bottom != null) {
            try {
                b = (int) maxHeight - computePixel(bottom, maxHeight, pixelRatio);
            } catch (NumberFormatException exc) {
            }
        }
        // Missing edges come from the size or the container: with maxHeight 1920, bottom "100",
        // height "300" and ratio 1, b is 1820 and t is 1520.
        if (height == null) {
            if (t == null) t = 0;
            if (b == null) b = (int) maxHeight;
        } else {
            if (t == null) if (b != null) t = b - height;
                else t = 0;
            if (b == null) b = t + height;
        }
        if (width == null) {
            if (l == null) l = 0;
            if (r == null) r = (int) maxWidth;
        } else {
            if (l == null) if (r != null) l = r - width;
                else l = 0;
            if (r == null) r = l + width;
        }

        Logger.getLogger(LayoutControls.class.getName()).fine(t + ", " + b + ", " + l + ", " + r + ", " + width + ", " + height);
        if (l == null || b == null || r == null || t == null) {
            Logger.getLogger(LayoutControls.class.getName()).severe("Could not compute rect");
        }

        return new Rect(l, t, r, b);
    }


    /**
     * Percent values scale the reference, e.g. "50%" of 1080 is 540; other values drop the
     * characters the pattern rejects and are multiplied by pixelRatio, e.g. "10" at ratio 2.5 is
     * 25. Results are truncated toward zero.
     */
    public static int computePixel(String input, float percentReference, float pixelRatio) throws NumberFormatException {

        return input.endsWith("%") ?

                (int) (percentReference * Float.parseFloat(input.trim().replaceAll("%", "")) / 100) :

                (int) (pixelRatio * Float.parseFloat(input.replaceAll("[^0-9-.]", "")));
    }
}
