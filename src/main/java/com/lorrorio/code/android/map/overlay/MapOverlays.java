/*
 * Holds overlays as collection name to id to wrapper, plus a reverse index from native map ids
 * back to wrappers. lazy() creates a wrapper the first time a collection and id pair appears and
 * updates it on later calls. It keeps the reverse index in step when the native id changes, and
 * reports the outcome through the success or error callbacks on the map activity. remove() and
 * clear() take wrappers off the map and drop their entries. updateVis applies visibility per
 * collection and per overlay.
 */
package com.lorrorio.code.android.map.overlay;

import com.lorrorio.code.android.map.JoulMapActivity;
import com.lorrorio.code.android.map.bridge.JsonOverlay;
import com.lorrorio.code.lib.base.NullException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Wrapper of wrappers of Markers and Shapes and GroundOverlays.
 */
public class MapOverlays extends HashMap<String, HashMap<String, MapOverlay>>
    {
    private static final long serialVersionUID = 2123346703250416596L;
    private static final Logger log = Logger.getLogger(MapOverlays.class.getName());
    
    /**
     * Names this registry in log lines.
     */
    protected String name;
    
    public MapOverlays(final String name)
        {
        this.name = name;
        }
    
    /**
     * Maps the native Google Maps id back to its wrapper, for example a marker id from a click.
     * Kept in step by lazy() and remove(); an overlay that reached the map later, through its vis
     * or zoom range, is found by its native id on the first lookup.
     */
    protected HashMap<String, MapOverlay> reverse = new HashMap<String, MapOverlay>();
    
    public MapOverlay getReverse(final String nativeId)
        {
        // On a miss, every wrapper in every collection is scanned for the native id, and a match
        // is cached. A wrapper that throws NullException is passed over. An id that is still not
        // found returns null, and the scan runs again on each later miss.
        if (!reverse.containsKey(nativeId))
            for (final HashMap<String, MapOverlay> collection : values())
                for (final MapOverlay overlay : collection.values())
                    try
                        {
                        if (nativeId.equals(overlay.getNativeId()))
                            reverse.put(nativeId, overlay);
                        }
                    catch (final NullException e) { /* not on the map */ }
        return reverse.get(nativeId);
        }
    
    /**
     * This method shares the instance lock with lazy(), so only one of them changes the maps at a
     * time.
     */
    public synchronized boolean remove(final JsonOverlay data, final JoulMapActivity map)
        {
        if (containsKey(data.col))
            {
            final HashMap<String, MapOverlay> collection = get(data.col);
            if (collection.containsKey(data.id))
                {
                final MapOverlay mapOverlay = collection.remove(data.id);
                try
                    {
                    // The reverse entry is dropped before mapOverlay.remove(). For a marker,
                    // remove() sets the marker to null, and getNativeId then returns null, so the
                    // id could no longer be read afterwards.
                    reverse.remove(mapOverlay.getNativeId());
                    }
                catch (final NullException e)
                    {
                    // ignore
                    }
                mapOverlay.remove();
                return true;
                }
            }
        // An unknown collection or id leaves everything untouched and returns false.
        return false;
        }

    /**
     * Lazily create or update an existing overlay of any type.
     * @param data
     * @param map
     */
    public synchronized void lazy(final JsonOverlay data, final JoulMapActivity map)
        {
        // Becomes true when the wrapper existed before this call; it decides which callback
        // arguments are sent.
        boolean isLoaded = false;
        HashMap<String, MapOverlay> collection = null;
        MapOverlay mapOverlay;
        // The old native id is captured before update() because an update can add, replace or
        // remove the native object.
        String oldNativeId = null;
        if (containsKey(data.col))
            collection = get(data.col);
        else
            {
            collection = new HashMap<String, MapOverlay>();
            put(data.col, collection);
            }
        if (collection.containsKey(data.id))
            {
            mapOverlay = collection.get(data.id);
            isLoaded = true;
            try
                {
                oldNativeId = mapOverlay.getNativeId();
                }
            catch (final NullException ne) { /* ignore */ }
            mapOverlay.update(data);
            }
        else
            {
            try
                {
                // If creation throws NullException, nothing is stored. The error callback, or a
                // log line, reports the failure, and the method returns before any success
                // callback.
                mapOverlay = data.create(map);
                collection.put(data.id, mapOverlay);
                }
            catch (final NullException e)
                {
                if (data.getOptions() != null && data.getOptions().error != null)
                    map.callbackOnce(data.getOptions().error, null);
                else
                    log.severe("Failed to create " + data + " in " + name);
                return;
                }
            }
        // After a creation or an update, the reverse index follows the native id. A new id is
        // added and the old one dropped, a vanished id is dropped, and an unchanged id is left
        // alone. For example, with old id "m1" and new id "m2", "m2" is put and "m1" removed.
        try
            {
            final String nativeId = mapOverlay.getNativeId();
            if (nativeId != null)
                {
                if (!nativeId.equals(oldNativeId))
                    {
                    reverse.put(nativeId, mapOverlay);
                    if (oldNativeId != null)
                        reverse.remove(oldNativeId);
                    }
                }
            else
                {
                if (oldNativeId != null)
                    reverse.remove(oldNativeId);
                }
            }
        catch (final Exception ne){ }
        
        // fire the success js callback
        if (data.getOptions().success != null)
            {
            // The arguments are built as JavaScript source: the quoted collection and id, then an
            // empty object. For collection "pins" and id "a", an update sends 'pins','a',{} and a
            // creation sends 'pins','a',{},true,true,null.
            String options = "'" + data.col + "','" + data.id + "'";
            options += ",{}";
            if (!isLoaded)
                {
                options += ",true"; // created=true
                options += ",true"; // updated=true
                options += ",null"; // removed=null
                }
            map.callbackOnce(data.getOptions().success, options);
            }
        }
    
    /**
     * A collection-level value applies to every overlay in that collection unless the overlay has
     * its own value. For example, cols {pins:0} with overlays {pins:{a:1}} gives overlay a the
     * value 1 and every other pin 0. A collection whose value is null keeps its per-overlay
     * entries, and they are handled in the second pass.
     */
    public void updateVis(final HashMap<String, HashMap<String, Integer>> updateVisOverlays, final HashMap<String, Integer> updateVisCols)
        {
        if (updateVisCols != null && !updateVisCols.isEmpty())
            for (final Map.Entry<String, Integer> col : updateVisCols.entrySet())
                {
                final Integer colVis = col.getValue();
                if (colVis == null)
                    continue;
                
                final String collectionName = col.getKey();
                final HashMap<String, MapOverlay> collection = get(collectionName);
                if (collection == null)
                    {
                    log.warning("Skipping vis for unknown collection " + collectionName);
                    continue;
                    }
                
                HashMap<String, Integer> updateVisOverlaysSet = null;
                if (updateVisOverlays != null)
                    updateVisOverlaysSet = updateVisOverlays.remove(collectionName);
                
                for (final Map.Entry<String, MapOverlay> overlayEntry : collection.entrySet())
                    {
                    Integer vis = null;
                    if (updateVisOverlaysSet != null)
                        vis = updateVisOverlaysSet.get(overlayEntry.getKey());
                    final MapOverlay overlay = overlayEntry.getValue();
                    if (vis != null)
                        overlay.updateVis(vis);
                    else
                        overlay.updateVis(colVis);
                    }
                }
        
        // The second pass covers only per-overlay entries left over from the first. Unknown
        // collections and ids are logged and skipped, and null values are ignored.
        if (updateVisOverlays != null && !updateVisOverlays.isEmpty())
            {
            for (final Map.Entry<String, HashMap<String, Integer>> colEntry : updateVisOverlays.entrySet())
                {
                final HashMap<String, Integer> overlays = colEntry.getValue();
                if (overlays == null || overlays.isEmpty())
                    continue;
                
                final String colName = colEntry.getKey();
                final HashMap<String, MapOverlay> collection = get(colName);
                if (collection == null)
                    {
                    log.warning("Skipping overlay vis for unknown collection " + colName);
                    continue;
                    }
                
                for (final Map.Entry<String, Integer> overlayEntry : overlays.entrySet())
                    {
                    final Integer vis = overlayEntry.getValue();
                    if (vis == null)
                        continue;
                    
                    final String id = overlayEntry.getKey();
                    final MapOverlay overlay = collection.get(id);
                    
                    if (overlay != null)
                        overlay.updateVis(vis);
                    else
                        log.warning("Skipping vis for unknown collection overlay [col=" + colName + " id=" + id + "]");
                    }
                }
            }
        }
    
    public MapOverlay getOverlay(final JsonOverlay data)
        {
        // Returns null when either the collection or the id is unknown.
        if (containsKey(data.col))
            {
            final HashMap<String, MapOverlay> collection = get(data.col);
            if (collection.containsKey(data.id))
                return collection.get(data.id);
            }
        return null;
        }
    
    @Override
    public void clear()
        {
        log.fine("[MAP] clearing overlays from " + name);
        // Each wrapper is taken off the map before its collection is emptied. The collection names
        // stay as keys that map to empty maps.
        for (final HashMap<String, MapOverlay> collection : values())
            {
            for (final MapOverlay overlay : collection.values())
                {
                overlay.remove();
                }
            collection.clear();
            reverse.clear();
            }
        }

    }
