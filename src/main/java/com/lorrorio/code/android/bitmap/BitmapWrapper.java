package com.lorrorio.code.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorrorio.code.lib.base.Deck;
import com.lorrorio.code.lib.base.NullException;

import java.io.InputStream;

import net.gartevan.android.network.NetworkAPI;

/**
 * Wraps at once both:<ul>
 * 	<li>a {@link Bitmap}, once it is available</li>
 * 	<li>a {@link NetworkAPI} request that loads it</li>
 * </ul>
 * 
 * While the bitmap is not loaded, the wrapper keeps the {@link BitmapIdentifier}s waiting for it,
 * so that all of them are notified when the loading is completed.
 */
public class BitmapWrapper extends NetworkAPI {
	/**
	 * Identifiers waiting for the bitmap; null when built with a bitmap or once they have been
	 * notified.
	 */
	protected Deck<BitmapIdentifier> from;
	protected Bitmap bitmap;

	/**
	 * Bitmap which is already available (i.e. loaded in local cache)
	 * @param bitmap
	 */
	protected BitmapWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * When initiating the loading in {@link HashBitMapCache}, the wrapper must keep in memory from where
	 * the call was initiated to be able to notify that entity when the loading is over.
	 */
	public BitmapWrapper(BitmapIdentifier from) {
		this.from = new Deck<BitmapIdentifier>(from);
	}

	/**
	 * Store the bitmap and notify all {@link BitmapIdentifier} that were waiting for it.
	 * 
	 * @param bitmap the loaded bitmap
	 */
	public synchronized void setBitmap(Bitmap bitmap) {
		// The bitmap is stored before notifying, and the list is cleared after. Both methods are
		// synchronized, so get() cannot add a waiter that is then lost.
		this.bitmap = bitmap;
		if(this.from != null) { // => some identifiers are waiting for the bitmap
			for(BitmapIdentifier one : from)
				one.onAsyncLoad(bitmap);
		}
		this.from = null;
	}

	public synchronized Bitmap get(BitmapIdentifier from) throws NullException {
		if(bitmap == null) { // not loaded yet: remember who to notify
			if(this.from == null)
				this.from = new Deck<BitmapIdentifier>(from);
			else
				this.from.addLastUnsafe(from);
			// The caller gets no bitmap now and is called back through onAsyncLoad later.
			throw new NullException();
		}
		return bitmap;
	}

	@Override
	protected void onResponse(Integer statusCode, InputStream is, boolean inCache) {
		// decodeStream yields null for undecodable data; waiters are then notified with null.
		setBitmap(BitmapFactory.decodeStream(is));
	}
}
