/*
 * Keeps a Google Maps GroundOverlay in step with ground-overlay options. The image comes from the
 * bitmap caches, and the position and width come from the options; the width can depend on the
 * current zoom through zoom ranges. addToMapImpl creates the native overlay only once the bitmap
 * is available, and onAsyncLoad then posts a message to the map activity with this overlay's
 * collection, id and URL. Visibility is enforced by removing the native overlay rather than hiding
 * it. Click callbacks are registered with the map's listeners under the native id.
 */
package com.lorrorio.code.android.map.overlay;

import android.graphics.Bitmap;

import com.lorrorio.code.android.bitmap.BitmapIdentifier;
import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonGroundOverlay;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.logging.Logger;

public class GroundOverlayWrapper extends BitmapOverlayWrapper implements BitmapIdentifier
    {
    private static final Logger log = Logger.getLogger(GroundOverlayWrapper.class.getName());
    /**
     * This field is null while the overlay is not on the map, and isWrap tests it.
     */
    protected GroundOverlay groundOverlay;
    /**
     * Holds the width computed from the map's zoom when the overlay was created or when an update
     * carried zoom ranges.
     */
    protected Float wrappedWidth = null;
    
    public GroundOverlayWrapper(final JoulMapActivity map, final JsonOverlay options)
        {
        super(map, options);
        }

    public void remove()
        {
        removeGroundOverlayFromMap();
        }
    
    protected void removeGroundOverlayFromMap()
        {
        if (groundOverlay != null)
            {
            // The listener entry is dropped while the native id can still be read, before the
            // overlay itself is removed.
            map.getListeners().removeGroundOverlay(groundOverlay.getId());
            groundOverlay.remove();
            groundOverlay = null;
            }
        }

    public JsonGroundOverlay.Opts getOptions()
        {
        return (JsonGroundOverlay.Opts) data.getOptions();
        }
    
    @Override
    protected void initData(final String col, final String id)
        {
        data = new JsonGroundOverlay(col, id);
        }
    
    protected void draw(final BitmapDescriptor bitmap, final JsonOverlay.JsonBitmapOpts opts)
        {
        if (bitmap != null)
            groundOverlay.setImage(bitmap);
        // An existing overlay only gets a new image here; anchor options in an update are logged
        // and not applied.
        if (opts.hasAnchorOpts())
            log.warning("Anchor is not mutable on GroundOverlay");
        }

    @Override
    protected void updateWrapped(final JsonOverlay data)
        {
        final JsonGroundOverlay.Opts options = (JsonGroundOverlay.Opts) data.getOptions();
        // If the update hides the overlay, updateWrappedVis removes it and groundOverlay becomes
        // null, so the remaining setters are skipped.
        if (options.vis != null)
            {
            updateWrappedVis();
            if (!isWrap())
                return;
            }
        if (options.hasIconOpts())
            {
            BitmapDescriptor bm = null;
            try
                {
                bm = bitmap();
                draw(bm, options);
                }
            catch (final NullException e)
                {
                // ignore - bitmap still loading
                }
            }
        // Opacity is stored as its complement in transparency, so an opacity of 0.8 gives a
        // transparency of 0.2.
        if (options.opacity != null)
            groundOverlay.setTransparency(1 - options.opacity);
        if (options.pos != null)
            groundOverlay.setPosition(new LatLng(getOptions().pos.getLatitude(), getOptions().pos.getLongitude()));
        if (options.zoomRanges != null)
            {
            // With zoom ranges, the width depends on the current zoom, so it is recomputed and
            // kept in wrappedWidth.
            wrappedWidth = options.getWidth(map.getZoom());
            groundOverlay.setDimensions(wrappedWidth);
            }
        if (options.width != null || options.zoomRanges != null)
            groundOverlay.setDimensions(getOptions().getWidth(map.getZoom()));
        // The z-index is set only when it differs from the overlay's current value.
        if (options.zIndex != null && groundOverlay.getZIndex() != options.zIndex)
            groundOverlay.setZIndex(getOptions().zIndex);
        if (options.click != null)
            {
            // The overlay is made clickable only when a click callback exists. The callback is
            // stored under the native id so that a click can be routed back to it.
            groundOverlay.setClickable(true);
            map.getListeners().setGroundOverlay(groundOverlay.getId(), options.click);
            }
        }
    
    @Override
    protected void updateWrappedVis()
        {
        if (!shouldDisplay())
            removeGroundOverlayFromMap();
        }

    @Override
    protected void addToMapImpl(final GoogleMap map)
        {
        final JsonGroundOverlay.Opts options = getOptions();
        GroundOverlayOptions opts = new GroundOverlayOptions();
        try
            {
            // bitmap() throws until the image is cached; the catch below then leaves groundOverlay
            // null, and the wrapper stays unwrapped.
            opts = opts.image(bitmap()).visible(true);
            // position() needs a width along with the LatLng, and getWidth picks that width for
            // the current zoom.
            wrappedWidth = options.getWidth(this.map.getZoom());
            opts = opts.position(new LatLng(options.pos.getLatitude(), options.pos.getLongitude()), wrappedWidth);
            if (options.zIndex != null)
                opts = opts.zIndex(options.zIndex);
            if (options.opacity != null)
                opts = opts.transparency(1 - options.opacity);
            groundOverlay = map.addGroundOverlay(opts);
            if (options.click != null)
                {
                groundOverlay.setClickable(true);
                this.map.getListeners().setGroundOverlay(groundOverlay.getId(), options.click);
                }
            }
        catch (final NullException e)
            {
            // bitmap not available yet
            }
        }
    
    @Override
    protected boolean isWrap()
        {
        return groundOverlay != null;
        }

    @Override
    protected boolean canWrap()
        {
        // Creation needs a position, a source for the width (fixed or per zoom range) and an image
        // URL.
        if (getOptions().pos != null && (getOptions().hasFixedWidth() || getOptions().hasConditionalWidth()) && getOptions().url != null)
            return true;
        return false;
        }
    
    @Override
    public String toString()
        {
        return getClass().getSimpleName() + " col=" + data.col + " id=" + data.id;
        }

    @Override
    public int hashCode()
        {
        // The hash uses only the id, which equals also requires to match, so equal wrappers get
        // equal hashes.
        return getId().hashCode();
        }

    @Override
    public boolean equals(final Object object)
        {
        if (object instanceof GroundOverlayWrapper)
            {
            final String myId = getId();
            final GroundOverlayWrapper go = (GroundOverlayWrapper) object;
            // A different instance with the same id and collection is logged as a duplicate but
            // still reported equal. In every other case, only identity counts.
            if (myId.equals(go.getId()) && getCollection().equals(go.getCollection()))
                {
                if (object != this)
                    {
                    log.severe("Multiple ids of " + this);
                    return true;
                    }
                }
            }
        return object == this;
        }

    @Override
    public void onAsyncLoad(final Bitmap bitmap)
        {
        map.message(JoulMapActivity.LAZY_GROUNDOVERLAY_MSG, new JsonGroundOverlay(getCollection(), getId(), getURL()));
        }
    
    @Override
    protected boolean shouldDisplay()
        {
        if (!getOptions().isVisible())
            return false;
        if (!inZoomRange(map.getZoom().intValue()))
            return false;
        return true;
        }
    
    @Override
    public boolean inZoomRange(final float zoom)
        {
        // With conditional widths, the overlay is in range only at zooms that one of its ranges
        // contains, and the base range check is not used.
        if (getOptions().hasConditionalWidth())
            {
            for (final JsonOverlay.ZoomRange range : getOptions().zoomRanges)
                if (range.contains(zoom))
                    return true;
            return false;
            }
        return super.inZoomRange(zoom);
        }
    
    }
