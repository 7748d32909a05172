/*
 * Extends the Google Maps MapView so a listener hears about one-finger drags once the finger has
 * moved more than 20 pixels from where it went down. dispatchTouchEvent stores the down position
 * per pointer id in events and clears the drag flag. On each one-pointer move it asks isDragging
 * whether the touch has moved past the squared threshold. Once that happens the flag stays set,
 * and every later one-pointer move goes to the listener until the next down. Every event is still
 * passed on to MapView, so the map's own panning and zooming keep working.
 */
package com.lorrorio.code.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class MapViewTouchable extends MapView
{
	protected boolean isDragging = false;
	
	/**
	 * Down positions keyed by pointer id. Entries are added only on ACTION_DOWN and removed only
	 * on ACTION_UP, and isDragging measures against them.
	 */
	protected SparseArray<MotionEvent.PointerCoords> events = new SparseArray<MotionEvent.PointerCoords>();
	/**
	 * Compared with dx*dx+dy*dy, so no square root is needed. For example dx=12, dy=16 gives
	 * 144+256=400, which is not over the limit, while dx=13, dy=16 gives 425, which counts as a
	 * drag.
	 */
	public static final int SQUARED_PIXEL_DISTANCE = 20 * 20;
	
	public MapViewTouchable(Context context)
	{
		super(context);
	}

	public MapViewTouchable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapViewTouchable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MapViewTouchable(Context context, GoogleMapOptions options)
	{
		super(context, options);
	}

	public abstract static class OnDragListener
	{
		public abstract void onDrag(MotionEvent motionEvent);
	}

	protected int getPointerId(MotionEvent motionEvent)
	{
		return motionEvent.getPointerId(motionEvent.getActionIndex());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		int pointerId = getPointerId(motionEvent);
		
		// getAction() is not masked, so only the plain DOWN, UP and MOVE codes match.
		// Secondary-pointer events carry an index in the high bits and fall through to super
		// unchanged.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			motionEvent.getPointerCoords(motionEvent.getActionIndex(), coords );
			events.put(pointerId, coords);
			isDragging = false;
			break;
		}
		case MotionEvent.ACTION_UP:
			events.remove(pointerId);
			isDragging = isDragging(motionEvent);
			break;
		case MotionEvent.ACTION_MOVE:
				if (onDragListener != null) {
					if (motionEvent.getPointerCount() == 1) {
						// The latched flag skips the distance test, so the listener keeps getting
						// moves even if the finger comes back inside the threshold. Multi-pointer
						// moves are never reported, so pinches are not treated as drags.
						if(isDragging || isDragging(motionEvent)) {
							isDragging = true;
							onDragListener.onDrag(motionEvent);
						}
					}
				}
			break;
		}

    // Runs whatever the listener did, so MapView still receives the full gesture.
    return super.dispatchTouchEvent(motionEvent);
}
	
	protected OnDragListener onDragListener;
	
	public void setOnDragMapListener(OnDragListener onDragListener) {
		this.onDragListener = onDragListener;
	}
	
	/**
	 * Returns true, and sets the isDragging field, as soon as a pointer lies more than 20 pixels
	 * from the down position stored for the event's action pointer. When nothing is stored for
	 * that id it returns false.
	 */
	public boolean isDragging(MotionEvent motionEvent) {
		// Need to track how far each pointer has traveled to be sure we're not
    // being fooled.
	  MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		final int pointerCount = motionEvent.getPointerCount();
   	for (int i = 0; i < pointerCount; i++) {
   		final int pointerId = getPointerId(motionEvent);
  	 	final MotionEvent.PointerCoords oldCoords = events.get(pointerId);
    	if (oldCoords != null) {
    		motionEvent.getPointerCoords( i, coords );
    		final float dx = coords.x - oldCoords.x;
     		final float dy = coords.y - oldCoords.y;
     		if ((dx * dx) + (dy * dy) > SQUARED_PIXEL_DISTANCE) {
     			isDragging = true;
     			return true;
     		}
			}
   	}
   	return false;
	}
}
