/*
 * Keeps a Google Maps Marker in step with marker options: icon and anchor, position, opacity,
 * title and snippet, info window, flatness, draggability and z-index. The options are registered
 * with the map's listeners under the marker id. A marker is created only when it is visible,
 * positioned and has an image URL, and only after its bitmap is cached; onAsyncLoad posts a
 * lazy-marker message with the collection, id and URL when the image loads. onZoomChanged either
 * recomputes the visibility of an existing marker or creates one that has come into range. synch
 * copies the marker's current position back into the options.
 */
package com.lorrorio.code.android.map.overlay;

import android.graphics.Bitmap;

import com.lorrorio.code.android.bitmap.BitmapIdentifier;
import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonMarker;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.logging.Logger;

public class MarkerWrapper extends BitmapOverlayWrapper implements BitmapIdentifier
    {
    private static final Logger log = Logger.getLogger(MarkerWrapper.class.getName());
    /**
     * This field is null until the marker is added and again after removal; isWrap and getNativeId
     * depend on it.
     */
    protected Marker marker;
    
    public MarkerWrapper(final JoulMapActivity map, final JsonMarker options)
        {
        super(map, options);
        }
    
    public void remove()
        {
        // super.remove() may clear the URL in the options, and then the listener entry and the
        // marker itself are removed.
        super.remove();
        removeMarkerFromMap();
        }
    
    protected void removeMarkerFromMap()
        {
        if (marker != null)
            {
            map.getListeners().removeMarker(marker.getId());
            marker.remove();
            marker = null;
            }
        }

    public JsonMarker.Opts getOptions()
        {
        return (JsonMarker.Opts) data.getOptions();
        }
    
    @Override
    protected void initData(final String col, final String id)
        {
        data = new JsonMarker(col, id);
        }
    
    protected void draw(final BitmapDescriptor bitmap, final JsonOverlay.JsonBitmapOpts opts)
        {
        boolean hasIcon = false;
        // A null bitmap leaves the icon unchanged. The anchor is set when a new icon arrives or
        // when the update carries anchor options.
        if (bitmap != null)
            {
            hasIcon = true;
            marker.setIcon(bitmap);
            }
        if (hasIcon || opts.hasAnchorOpts())
            marker.setAnchor(getOptions().getAnchorX(), getOptions().getAnchorY());
        }
    
    @Override
    protected void updateWrapped(final JsonOverlay optionData)
        {
        final JsonMarker.Opts options = (JsonMarker.Opts) optionData.getOptions();
        
        if (options.pos != null)
            marker.setPosition(new LatLng(getOptions().pos.getLatitude(), getOptions().pos.getLongitude()));

        // draw also runs without icon options, passing a null bitmap, so anchor-only changes still
        // apply. If bitmap() throws while the image loads, draw is skipped, anchor included.
        BitmapDescriptor bm = null;
        try
            {
            if (options.hasIconOpts())
                bm = bitmap();
            draw(bm, options);
            }
        catch (final NullException e) { /* loading */ }
        
        if (options.opacity != null)
            marker.setAlpha(options.opacity);
        
        if (options.vis != null)
            updateWrappedVis();
        
        if (options.draggable != null)
            marker.setDraggable(getOptions().draggable);
        
        // The listener entry is rewritten on every update with the wrapper's full options, not
        // only the fields that changed.
        map.getListeners().setMarker(marker.getId(), getOptions());
        
        if (options.title != null)
            marker.setTitle(options.title);
        if (options.desc != null)
            marker.setSnippet(options.desc);
        
        if (options.titleVis != null)
            {
            // A titleVis above 0 opens the info window, and 0 or below closes it.
            if (options.titleVis > 0)
                marker.showInfoWindow();
            else
                marker.hideInfoWindow();
            }
        
        if (options.flat != null)
            marker.setFlat(options.flat);
        
        if (options.zIndex != null)
            marker.setZIndex(options.zIndex.intValue());
        }
    
    @Override
    protected void updateWrappedVis()
        {
        marker.setVisible(shouldDisplay());
        }

    public void onZoomChanged()
        {
        // An existing marker only has its visibility recomputed. A missing marker is created once
        // it qualifies and the new zoom is in range. map.map() throws NullException when no
        // GoogleMap is available.
        if (isWrap())
            updateWrappedVis();
        else if (canWrap() && shouldDisplay())
            try
                {
                addToMapImpl(map.map());
                }
            catch (final NullException ne)
                {
                log.severe("Missing map on zoom change");
                }
        }

    @Override
    protected void addToMapImpl(final GoogleMap map)
        {
        final JsonMarker.Opts options = getOptions();
        // Visibility is decided at creation by shouldDisplay, so a marker can be added hidden.
        MarkerOptions opts = new MarkerOptions().draggable(options.isDraggable()).visible(shouldDisplay()).position(new LatLng(options.pos.getLatitude(), options.pos.getLongitude()));
        if (options.url != null)
            try
                {
                // Until the bitmap is cached, the method returns before addMarker and leaves
                // marker null; a later load or zoom change can retry.
                opts.icon(bitmap());
                opts.anchor(options.getAnchorX(), options.getAnchorY());
                }
            catch (final NullException e)
                {
                // ignore error until a Bitmap is available
                return;
                }
        if (options.opacity != null)
            opts = opts.alpha(options.opacity);
        if (options.title != null)
            opts = opts.title(options.title);
        if (options.desc != null)
            opts = opts.snippet(options.desc);
        if (options.flat != null)
            opts = opts.flat(options.flat);
        if (options.zIndex != null)
            opts = opts.zIndex(options.zIndex.intValue());
        marker = map.addMarker(opts);
        if (options.titleVis != null)
            {
            if (options.titleVis > 0)
                marker.showInfoWindow();
            else
                marker.hideInfoWindow();
            }
        // The listener entry is registered only after addMarker, because it is keyed by the new
        // marker's id.
        this.map.getListeners().setMarker(marker.getId(), options);
        }

    @Override
    protected boolean isWrap()
        {
        return marker != null;
        }

    @Override
    protected boolean canWrap()
        {
        if (getOptions().isVisible() && getOptions().pos != null && getOptions().url != null)
            return true;
        return false;
        }
    
    public void synch(final Marker marker)
        {
        if (marker.equals(this.marker))
            {
            // The position comes from the wrapped marker and is cast to float before it is written
            // into pos. Any other marker is only logged.
            final float latitude = (float) this.marker.getPosition().latitude;
            final float longitude = (float) this.marker.getPosition().longitude;
            getOptions().pos.setLatitude(latitude).setLongitude(longitude);
            }
        else
            log.severe("WTF " + marker + " is not " + this.marker);
        }
    
    @Override
    public String getNativeId()
        {
        // Returns null instead of throwing when no marker exists. MapOverlays.lazy then treats the
        // old reverse entry as stale and drops it.
        if (isWrap())
            return marker.getId();
        return null;
        }

    @Override
    public void onAsyncLoad(final Bitmap bitmap)
        {
        map.message(JoulMapActivity.LAZY_MARKER_MSG, new JsonMarker(getCollection(), getId(), getURL()));
        }

    @Override
    protected boolean shouldDisplay()
        {
        if (!getOptions().isVisible())
            return false;
        // The zoom is truncated to an int, so a zoom of 12.9 is tested as 12.
        if (!inZoomRange(map.getZoom().intValue()))
            return false;
        return true;
        }
    
    protected float computeTileRadius(final Integer zoomLevel, final Integer tileSize)
        {
        return 0;
        }
    
    }
