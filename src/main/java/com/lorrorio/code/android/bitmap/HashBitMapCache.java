package com.lorrorio.code.android.bitmap;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.lorrorio.code.lib.base.NullException;

import java.util.HashMap;

/**
 * {@link HashMap} of bitmaps by URL, with the helper methods to load them lazily
 * from the application cache, over HTTP or from base64 data.
 */
public class HashBitMapCache extends HashMap<String, BitmapWrapper> {
	private static final long serialVersionUID = 8349575271995820916L;

	protected GetABlobAlready appCache;

	/**
	 * Prefix used in {@link HashBitMapCache#lazy(BitmapIdentifier)} to analyze the URL of a {@link BitmapIdentifier} to 
	 * determine whether to fetch data with HTTP or decode base64 encoded ({@link Base64}) bitmaps.
	 */
	public static final String HTTP_PREFIX = "http";

	/**
	 * Prefix used in {@link HashBitMapCache#lazy(BitmapIdentifier)} to analyze the URL of a {@link BitmapIdentifier} to 
	 * determine whether to fetch data with HTTP or decode base64 encoded ({@link Base64}) bitmaps.
	 */
	public static final String BASE_64_PREFIX = "data:image_png;base64,";

	public synchronized BitmapWrapper lazy(BitmapIdentifier from) throws NullException {
		// Search for URL
		final String url = from.getURL();
		if (this.containsKey(url)) {
			// The wrapper may still be loading; callers get the bitmap or queue themselves through
			// get(from).
			return this.get(url);
		}
		// Search on device and load in RAM
		if (url.startsWith(HTTP_PREFIX)) {
			BitmapWrapper cached = null;
			if (appCache != null) {
				byte[] blob = appCache.getResource(url);
				if (blob != null) {
					cached = new BitmapWrapper(BitmapFactory.decodeByteArray(blob, 0, blob.length));
					this.put(url, cached);
					return cached;
				}
			}

			// Stored in the map before the thread starts, so a concurrent lazy() for the same URL
			// reuses this request.
			cached = new BitmapWrapper(from);
			this.put(url, cached);
			// form the http request and run it in a new thread
			new Thread(cached.url(url).method("get").fromCache(true)).start();
			return cached;
		} else if (url.startsWith(BASE_64_PREFIX)) {
			// Maps URL-safe base64 back to standard ('-' to '+', '_' to '/') over the whole
			// string. The length is unchanged, so cutting by the prefix length still works.
			// Decoded images are not stored in the map.
			final byte[] keyImageBytes = Base64.decode(url.replace('-', '+').replace('_', '/').substring(BASE_64_PREFIX.length()), 0);
			return new BitmapWrapper(BitmapFactory.decodeByteArray(keyImageBytes, 0, keyImageBytes.length));
		} else {
			throw new NullException("Unsupported format in URL " + url);
		}
	}
}
