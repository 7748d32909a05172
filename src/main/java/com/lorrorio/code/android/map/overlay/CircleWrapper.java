/*
 * Mirrors shape options onto a Google Maps Circle. addToMapImpl builds the circle from the full
 * options, and updateWrapped applies only the fields that a partial update carries. shouldDisplay
 * combines the visible flag with the zoom-range test at the map's current zoom. The circle field
 * is null until the circle is on the map and is set to null again on removal, so isWrap tells
 * whether a native object exists.
 */
package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.android.map.bridge.JsonShape;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class CircleWrapper extends OverlayWrapper
    {
    protected Circle circle;
    
    public CircleWrapper(final JoulMapActivity map, final JsonShape options)
        {
        super(map, options);
        }

    protected void removeCircleFromMap()
        {
        // The null guard makes repeated removal harmless, and setting the field to null marks the
        // wrapper as unwrapped.
        if (circle != null)
            {
            circle.remove();
            circle = null;
            }
        }
    
    public void remove()
        {
        removeCircleFromMap();
        }

    @Override
    protected void addToMapImpl(final GoogleMap map)
        {
        final JsonShape.Opts options = getOptions();
        // center is read without a check because canWrap already requires it to be non-null.
        CircleOptions opts = new CircleOptions().center(new LatLng(options.center.getLatitude(), options.center.getLongitude()));
        if (options.radius != null)
            opts = opts.radius(options.radius.floatValue());
        // Fill is set when either the colour or the opacity is present, and getFillColor supplies
        // the value. Stroke below follows the same rule.
        if (options.fillColor != null || options.fillOpacity != null)
            opts = opts.fillColor(getOptions().getFillColor());
        if (options.strokeColor != null || options.strokeOpacity != null)
            opts = opts.strokeColor(getOptions().getStrokeColor());
        if (options.strokeWeight != null)
            opts = opts.strokeWidth(options.strokeWeight.intValue());
        if (options.zIndex != null)
            opts = opts.zIndex(options.zIndex.intValue());
        // The circle is always added visible; hiding it later goes through updateWrappedVis.
        opts = opts.visible(true);
        circle = map.addCircle(opts);
        }
    
    @Override
    protected boolean shouldDisplay()
        {
        if (!getOptions().isVisible())
            return false;
        // The zoom is truncated to an int before the range check, so a zoom of 12.9 is tested as
        // 12.
        if (!inZoomRange(map.getZoom().intValue()))
            return false;
        return true;
        }

    @Override
    protected void updateWrapped(final JsonOverlay data)
        {
        // Each non-null field of the update marks a change. For most fields the value applied is
        // read from getOptions(), while zIndex is taken from the update itself.
        final JsonShape.Opts options = (JsonShape.Opts) data.getOptions();
        if (options.vis != null)
            updateWrappedVis();
        if (options.fillColor != null || options.fillOpacity != null)
            circle.setFillColor(getOptions().getFillColor());
        if (options.strokeColor != null || options.strokeOpacity != null)
            circle.setStrokeColor(getOptions().getStrokeColor());
        if (options.strokeWeight != null)
            circle.setStrokeWidth(getOptions().strokeWeight.intValue());
        if (options.zIndex != null)
            circle.setZIndex(options.zIndex.intValue());
        if (options.center != null)
            circle.setCenter(new LatLng(getOptions().center.getLatitude(), getOptions().center.getLongitude()));
        if (options.radius != null)
            circle.setRadius(getOptions().radius.floatValue());
        }
    
    @Override
    protected void updateWrappedVis()
        {
        circle.setVisible(shouldDisplay());
        }

    @Override
    protected boolean isWrap()
        {
        return circle != null;
        }

    @Override
    protected boolean canWrap()
        {
        // Creating the circle needs only the visible flag and a center; the radius and colours are
        // optional.
        return getOptions().isVisible() && getOptions().center != null;
        }

    @Override
    protected void initData(final String col, final String id)
        {
        data = new JsonShape(col, id);
        }
    
    @Override
    public JsonShape.Opts getOptions()
        {
        return (JsonShape.Opts) data.getOptions();
        }

    }
