package com.lorrorio.code.android.map;

import android.graphics.Point;

import com.lorrorio.code.android.map.bridge.JsonMap;
import com.lorrorio.code.android.utils.MapUtils;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;
import com.lorrorio.code.lib.json.gson.GsonWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.logging.Logger;

/**
 * Turns a JsonMap camera request into a single CameraUpdate.
 */
public class JoulCameraUpdateFactory {
    private static final Logger log = Logger.getLogger(JoulCameraUpdateFactory.class.getName());

    /**
     * Allows displacement of the center in screen pixels
     */
    private static CameraUpdate centerThenScroll(Projection projection, LatLng coords, float xPan, float yPan) {
        // Without a projection the pan is dropped and the camera just centers on coords.
        if (projection==null) {
            log.severe("No projection");
        } else {
            // Shifts the target by the pan in screen pixels and converts back: pan (0,100) centers
            // 100 px below coords, leaving them 100 px above center.
            Point p = projection.toScreenLocation(coords);
            p.offset((int) xPan, (int) yPan);
            return CameraUpdateFactory.newLatLng(projection.fromScreenLocation(p));
        }
        return CameraUpdateFactory.newLatLng(coords);
    }

    private static CameraUpdate centerZoomThenScroll(Projection projection, LatLng coords, float currentZoom, float newZoom, float xPan, float yPan) {
        if (projection==null) {
            log.severe("No projection");
        } else {
            // Each zoom level doubles scale, so the pan is divided into current pixels: zoom 12 to
            // 14 gives z=4, a 100 px pan becomes 25.
            double z = Math.pow(2,newZoom-currentZoom);
            Point p = projection.toScreenLocation(coords);
            p.offset((int)(xPan / z), (int)(yPan / z));
            return CameraUpdateFactory.newLatLngZoom(projection.fromScreenLocation(p),newZoom);
        }
        return CameraUpdateFactory.newLatLngZoom(coords, newZoom);
    }

    /**
     * Pans around the current center, currentCoords, rather than a requested one.
     */
    private static CameraUpdate zoomThenScroll(Projection projection, LatLng coords, float currentZoom, float newZoom, float xPan, float yPan) {
        if (projection==null) {
            log.severe("No projection");
        } else {
            double z = Math.pow(2,newZoom-currentZoom);
            Point p = projection.toScreenLocation(coords);
            p.offset((int)(xPan / z), (int)(yPan / z));
            return CameraUpdateFactory.newLatLngZoom(projection.fromScreenLocation(p),newZoom);
        }
        // Without a projection only the zoom is applied; coords and pan are dropped.
        return CameraUpdateFactory.zoomTo(newZoom);
    }

    /**
     * Bounds are used only when zoom, center and pan are all absent; any other combination with
     * bounds, or no parameter, throws. Pan 0 on both axes counts as no pan.
     */
    public static CameraUpdate controlMap(JoulMapActivity activity, LatLng currentCoords, float currentZoom, JsonMap controlMap) throws NullException {

        // Any nonzero result means Play Services is unusable.
        int googlePlayServices = MapsInitializer.initialize(activity);

        if (googlePlayServices!=ConnectionResult.SUCCESS) {
            log.severe("Cannot init google map [" + googlePlayServices + "]");
            throw new NullException();
        }

        // Pan is converted from density units to pixels in place, so the caller's controlMap is
        // changed and a second call scales again.
        controlMap.panX *=  activity.getDensity();
        controlMap.panY *=  activity.getDensity();

        // If no zoom
        if (controlMap.zoom==null) {

            // If no lat+lng
            if (controlMap.center==null) {
                //NO ZOOM, NO LAT+LNG

                // If no panX+panY
                if ((controlMap.panX==0f) && (controlMap.panY==0f)) {
                    //NO ZOOM, NO LAT+LNG, NO PAN

                    if (controlMap.bounds!=null) {
                        //NO ZOOM, NO LAT+LNG, NO PAN, BOUNDING BOX
                        LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                        for (TrailCoordinates coords : controlMap.bounds) {
                            latLngBounds.include(MapUtils.w3cToLatLng(coords));
                        }

                        // build() throws when bounds is empty; 80 is the padding in pixels.
                        return CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 80);
                    } else {
                        // Falls through to the exception below.
                        log.severe("WTF: no controlMap params");
                    }

                } else if (controlMap.bounds==null) {
                    //NO ZOOM, NO LAT+LNG, DIRECT PAN, NO BBOX

                    return CameraUpdateFactory.scrollBy(controlMap.panX, controlMap.panY);
                }
            } else {
                //NO ZOOM, WITH CENTER+LATLNG

                // If no pan
                if ((controlMap.panX==0f) && (controlMap.panY==0f)) {
                    //NO ZOOM,WITH CENTER+LATLNG,  NO PAN

                    if (controlMap.bounds!=null) {
                        //NO ZOOM, WITH CENTER+LATLNG, NO PAN, WITH BOUNDING BOX
                    } else {
                        //NO ZOOM, WITH CENTER+LATLNG, NO PAN, NO BOUNDING BOX
                        return CameraUpdateFactory.newLatLng(MapUtils.w3cToLatLng(controlMap.center));
                    }

                } else if (controlMap.bounds==null) {
                    //NO ZOOM, WITH CENTER+LATNG, WITH PAN, NO BOUNDING BOX

                    return centerThenScroll(activity.map().getProjection(), MapUtils.w3cToLatLng(controlMap.center),
                            controlMap.panX, controlMap.panY);
                }
            }
        } else {
            //WITH ZOOM

            // If no lat+lng
            if (controlMap.center==null) {
                //WITH ZOOM, NO LAT+LNG

                // If no pan+pan
                if ((controlMap.panX==0f) && (controlMap.panY==0f)) {
                    //WITH ZOOM, NO LAT+LNG, NO PAN

                    if (controlMap.bounds!=null) {
                        //WITH ZOOM, NO LAT+LNG, NO PAN, WITH BOUNDING BOX
                    } else {
                        //WITH ZOOM, NO LAT+LNG, NO PAN, NO BOUNDING BOX

                        return CameraUpdateFactory.zoomTo(controlMap.zoom);
                    }

                } else if (controlMap.bounds==null) {
                    //WITH ZOOM, NO LAT+LNG, WITH PAN, NO BOUNDING BOX
                    return zoomThenScroll(activity.map().getProjection(), currentCoords, currentZoom,
                            controlMap.zoom, controlMap.panX, controlMap.panY);
                }

            } else {
                //WITH ZOOM, WITH LATLNG

                // If no pan
                if ((controlMap.panX==0f) && (controlMap.panY==0f)) {
                    //WITH ZOOM, WITH LATLNG, NO PAN

                    if (controlMap.bounds!=null) {
                        //WITH ZOOM, WITH LATLNG, NO PAN, WITH BOUNDING BOX
                    } else {
                        //WITH ZOOM, WITH LATLNG, NO PAN, NO BOUNDING BOX

                        return CameraUpdateFactory.newLatLngZoom(MapUtils.w3cToLatLng(controlMap.center), controlMap.zoom);
                    }

                } else if (controlMap.bounds==null) {
                    //WITH ZOOM, WITH LATLNG, WITH PAN, NO BOUNDING BOX

                    return centerZoomThenScroll(activity.map().getProjection(), MapUtils.w3cToLatLng(controlMap.center), currentZoom,
                            controlMap.zoom, controlMap.panX, controlMap.panY);
                }

            }

        }

        // Reached for every unsupported combination; the logged pan is already in pixels.
        log.severe("CAMERA UPDATE " + GsonWrapper.get().toJson(controlMap));
        throw new NullException();
    }

}
