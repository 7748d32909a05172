/*
 * Base for overlays drawn from an image. It narrows the shared options to bitmap options and
 * fetches the image through two caches on the map activity, using this wrapper as the cache key
 * through BitmapIdentifier. Subclasses call bitmap() while building or updating their native
 * object and pass the result to draw().
 */
package com.lorrorio.code.android.map.overlay;

import android.graphics.Bitmap;

import com.lorrorio.code.android.bitmap.BitmapIdentifier;
import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.model.BitmapDescriptor;

@SuppressWarnings("unused")
public abstract class BitmapOverlayWrapper extends OverlayWrapper implements BitmapIdentifier
    {
    public BitmapOverlayWrapper(final JoulMapActivity map, final JsonOverlay options)
        {
        super(map, options);
        }
    
    @Override
    public JsonOverlay.JsonBitmapOpts getOptions()
        {
        return (JsonOverlay.JsonBitmapOpts) data.getOptions();
        }
    
    public Bitmap getBitmap() throws NullException
        {
        // The marker image cache is asked to load this wrapper's image lazily and is then read
        // back. A NullException reaches the caller while the image is not ready.
        return map.getMarkerImageCache().lazy(this).get(this);
        }

    protected BitmapDescriptor bitmap() throws NullException
        {
        return map.getBitmapDescriptorCache().lazy(this);
        }
    
    @Override
    public String getURL()
        {
        return getOptions().url;
        }

    @Override
    public void clearURL()
        {
        if (getOptions() != null)
            getOptions().clearURL();
        }
    
    /**
     * A URL is cleared on removal only when it starts with the fixed prefix. Any other URL stays
     * in the options.
     */
    public void remove()
        {
        if (getOptions().url != null && getOptions().url.startsWith("data:image_png;base64,"))
            clearURL();
        }

    protected abstract void draw(BitmapDescriptor bitmap, JsonOverlay.JsonBitmapOpts opts);

    }
