/*
 * Supplies stored bytes for a URL, which HashBitMapCache decodes into a bitmap.
 */
package com.lorrorio.code.android.bitmap;

public interface GetABlobAlready {
	/**
	 * Returning null makes HashBitMapCache fetch the URL over HTTP instead.
	 */
	byte[] getResource(String url);
}
