package com.lorrorio.code.android.bitmap;

import android.graphics.Bitmap;

/**
 * Source of a bitmap, notified when the bitmap it identifies has been loaded.<br/>
 */
public interface BitmapIdentifier {
	/**
	 * Called when the bitmap is ready.
	 * @param bitmap Produced from the source identified by this object.
	 */
	void onAsyncLoad(Bitmap bitmap);

	/**
	 * @return Source of the bitmap to load (remote http(s) URL, base64 data...)
	 */
	String getURL();
	
	/**
	 * Clean the local copy of the source of the bitmap to load.
	 */
	void clearURL();
}
