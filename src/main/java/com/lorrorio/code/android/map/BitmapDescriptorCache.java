/*
 * Turns overlay bitmaps into map BitmapDescriptors, scaled by the requested output size and screen
 * density and optionally cropped, and keeps results keyed by the overlay's options. lazy is
 * synchronized, so lookups and insertions from several threads do not interleave. A result is
 * cached only when its options carry a URL that does not start with the inline base64 PNG prefix.
 */
package com.lorrorio.code.android.map;

import android.graphics.Bitmap;

import com.lorrorio.code.android.map.overlay.BitmapOverlayWrapper;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;

public class BitmapDescriptorCache extends HashMap<BitmapDescriptorIdentifier,BitmapDescriptor> {

    private static final long serialVersionUID = -649743345861351657L;
    /**
     * Supplies the screen density applied to every size and offset.
     */
    protected JoulMapActivity map;

    public BitmapDescriptorCache(JoulMapActivity map) {
        this.map = map;
    }

    public synchronized BitmapDescriptor lazy(BitmapOverlayWrapper bitmapOverlayWrapper) throws NullException {
        BitmapDescriptorIdentifier uid = new BitmapDescriptorIdentifier(bitmapOverlayWrapper.getOptions());
        // A hit returns without reading the bitmap; entries are never removed here.
        if (containsKey(uid)) return get(uid);

        Bitmap bitmap = bitmapOverlayWrapper.getBitmap();

        Integer w = uid.w
                , h = uid.h
                , ox = uid.ox
                , oy = uid.oy
                , outputWidth = uid.scaleW
                , outputHeight = uid.scaleH
                ;

        int inputWidth = bitmap.getWidth(), inputHeight = bitmap.getHeight();

        float scaleX, scaleY;

        // A missing output size keeps the input size. scaleW 64 over a 128-pixel-wide input gives
        // scaleX 0.5.
        if (outputWidth==null) {
            outputWidth = inputWidth;
            scaleX = 1f;
        } else {
            scaleX = ((float) outputWidth)/((float)inputWidth);
        }
        if (outputHeight==null) {
            outputHeight = inputHeight;
            scaleY = 1f;
        } else {
            scaleY = ((float) outputHeight)/((float)inputHeight);
        }

        // An offset without both a crop width and a crop height drops all crop values, so no
        // cropping happens.
        if ((ox!=null) || (oy!=null)) {
            if ((w==null) || (h==null)) {
                w = null;
                h = null;
                ox = null;
                oy = null;
            }
        }

        float density = map.getDensity();

        // Crops only when a crop size differs from the output size. Missing offsets default to 0
        // and missing sizes to the output size, and the crop is clipped to the output: output
        // height 100 with oy 30 and h 90 clips h to 70.
        if (((h!=null) && !h.equals(outputHeight)) || ((w!=null) && !w.equals(outputWidth))) {
            if (ox==null) ox = 0;
            if (oy==null) oy = 0;
            if (w==null) w = outputWidth;
            if (h==null) h = outputHeight;

            if (h+oy > outputHeight) h = outputHeight - oy;
            if (w+ox > outputWidth) w = outputWidth-ox;

            // Rescales unless both scales are equal and scale times density is exactly 1. The crop
            // rectangle below is multiplied by density to match the scaled pixels.
            if ((scaleX != scaleY) || (scaleY*density != 1f)) {

                bitmap = Bitmap.createScaledBitmap(bitmap
                        , (int) Math.ceil(scaleX * inputWidth * density)
                        , (int) Math.ceil(scaleY * inputHeight * density), true);
            }

            bitmap = Bitmap.createBitmap(bitmap
                    , (int)(ox*density), (int)(oy*density)
                    , (int)(w*density), (int)(h*density));
        } else if ((scaleX != scaleY) || (scaleY*density != 1f)) {
            // Without a crop, sizes are truncated rather than rounded up. Scale 1, input 75 and
            // density 1.5 give 112.
            bitmap = Bitmap.createScaledBitmap(bitmap
                    , (int)(scaleX*inputWidth*density), (int)(scaleY*inputHeight*density), true);
        }

        BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(bitmap);

        // Descriptors that are not cached are rebuilt on every call.
        if (shouldCache(uid)) {
            put(uid,result);
        }

        return result;
    }

    protected boolean shouldCache(BitmapDescriptorIdentifier uid) {
        return ((uid.url!=null) && !uid.url.startsWith("data:image_png;base64,"));
    }

}
