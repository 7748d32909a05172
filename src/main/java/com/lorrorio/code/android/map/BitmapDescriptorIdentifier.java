/*
 * A value key built from an overlay's bitmap options, so overlays with the same URL, crop and
 * scale share one cached descriptor. equals and hashCode both use all seven fields and treat two
 * nulls as equal.
 */
package com.lorrorio.code.android.map;

import com.lorrorio.code.android.map.bridge.JsonOverlay;

public class BitmapDescriptorIdentifier {

    /**
     * Feeds hashCode, so it must not change while this key sits in a hash map, or the entry can no
     * longer be found.
     */
    public String url;
    /**
     * Null means the option was not given; BitmapDescriptorCache fills in defaults for nulls.
     */
    public final Integer w,h,ox,oy,scaleW,scaleH;

    public BitmapDescriptorIdentifier(JsonOverlay.JsonBitmapOpts options) {
        this.url = options.url;
        this.w = options.w;
        this.h = options.h;
        this.ox = options.ox;
        this.oy = options.oy;
        this.scaleW = options.scaleW;
        this.scaleH = options.scaleH;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, consistent with equals treating two nulls as equal.
        result = prime * result + ((h == null) ? 0 : h.hashCode());
        result = prime * result + ((ox == null) ? 0 : ox.hashCode());
        result = prime * result + ((oy == null) ? 0 : oy.hashCode());
        result = prime * result + ((scaleH == null) ? 0 : scaleH.hashCode());
        result = prime * result + ((scaleW == null) ? 0 : scaleW.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + ((w == null) ? 0 : w.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class check rather than instanceof, so a subclass instance never equals a
        // base instance.
        if (getClass() != obj.getClass())
            return false;
        BitmapDescriptorIdentifier other = (BitmapDescriptorIdentifier) obj;
        // Each field follows the same null-safe pattern: both null or equal values pass, and
        // anything else returns false.
        if (h == null) {
            if (other.h != null)
                return false;
        } else if (!h.equals(other.h))
            return false;
        if (ox == null) {
            if (other.ox != null)
                return false;
        } else if (!ox.equals(other.ox))
            return false;
        if (oy == null) {
            if (other.oy != null)
                return false;
        } else if (!oy.equals(other.oy))
            return false;
        if (scaleH == null) {
            if (other.scaleH != null)
                return false;
        } else if (!scaleH.equals(other.scaleH))
            return false;
        if (scaleW == null) {
            if (other.scaleW != null)
                return false;
        } else if (!scaleW.equals(other.scaleW))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        if (w == null) {
            if (other.w != null)
                return false;
        } else if (!w.equals(other.w))
            return false;
        // Reached only when all seven fields matched.
        return true;
    }



}
