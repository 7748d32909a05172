/*
 * Answers GET requests for the platform URL connection stack from disk, looking first in a
 * writable cache directory and then in the app's bundled assets, and stores new GET responses in
 * that directory. Both lookups share one mapping from a URI to a relative path built from host,
 * port, path and query. getCacheFile turns that path into a file under the cache directory.
 * get(URI, ...) serves the connection stack, while get(String) gives callers a stream whose close
 * calls updateEventually. close removes this instance as the default response cache if it is
 * currently registered.
 */
package com.lorrorio.code.android.network;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AssetLoadingCache extends ResponseCache implements Closeable {

	private static final Logger log = Logger.getLogger(AssetLoadingCache.class.getName());

	protected final File cacheDir;

	protected final AssetManager assets;

	protected final String pathPrefix;

	protected final Context ctx;

	public AssetLoadingCache(String pathPrefix, File cacheDir, Context ctx) {
		this.pathPrefix = pathPrefix;
		this.cacheDir = cacheDir;
		// Assets are taken from the application context rather than the context passed in.
		assets = ctx.getApplicationContext().getResources().getAssets();
		this.ctx = ctx;
	}

	@Override
	public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
		// Returning null sends the request to the network. Only GET requests for which a cache
		// file or a bundled asset exists are answered here.
		if(!requestMethod.equalsIgnoreCase("get") || isNotCached(uri)) {
			log.fine("[CACHE] not getting "+uri);
			return null;
		} else {
			log.fine("[CACHE] getting and updating "+uri);
			return new SimpleCacheResponse(uri, requestHeaders);
		}
	}

	protected URI getAbsolute(URI uri) {
		if(uri.isAbsolute())
			return uri;
		else {
			// Relative URIs are resolved against pathPrefix, which must itself parse as a URI or
			// URI.create throws.
			return URI.create(pathPrefix).resolve(uri);
		}
	}

	protected URI getAbsolute(String url) throws URISyntaxException {
		return getAbsolute(new URI(url));

	}

	@Override
	public CacheRequest put(URI uri, URLConnection conn) {
		// Only HTTP GET responses are stored, and their directories are created first so that
		// SimpleCacheRequest can open the file. Returning null tells the connection stack not to
		// cache the response.
		if(conn instanceof HttpURLConnection) {
			if(((HttpURLConnection)conn).getRequestMethod().equalsIgnoreCase("get")) {
				log.fine("[CACHE] put "+uri);
				return new SimpleCacheRequest(getCacheFile(uri, true));
			}
		} else {
			log.severe("[CACHE] not HttpURLConnection: "+conn);
		}
		return null;
	}

	protected File getCacheFile(URI uri, boolean mkDir) {
		String assetPath = getAssetFilePath(uri);
		int lastSlash = assetPath.lastIndexOf("/");
		// Example: the path h/8080/a/index.html-x=1 gives the directory cacheDir/h/8080/a and the
		// file index.html-x=1. A leading slash is dropped, and a path without a slash goes
		// straight into cacheDir.
		if(lastSlash > 0) {
			//extract path excluding filename
			String path = assetPath.substring(0, lastSlash);
			//extract filename
			String fileName = assetPath.substring(lastSlash+1);
			//create corresponding dirs in cache dir
			File file = new File(cacheDir, path);
			if(mkDir) {
				file.mkdirs();
			}
			return new File(file, fileName);
		} else if (lastSlash == 0) {
			return new File(cacheDir, assetPath.substring(1));
		} else {
			return new File(cacheDir, assetPath);
		}
	}

	protected String getAssetFilePath(URI uri) {
		// Example: host h, port 8080, path /a/ and query x=1 build /h/8080/a/index.html-x=1, and
		// the leading slash is then cut off. A missing path becomes /, so it also ends in
		// index.html.
		String file = "";
		if(uri.getHost() != null) file += "/" + uri.getHost();
		if(uri.getPort() != -1) file += "/" + uri.getPort();
		if(uri.getPath() != null) file += uri.getPath();
		else file += "/";
		//if file ends with a slash add the default index file
		if(file.endsWith("/")) file += "index.html";
		if(uri.getQuery() != null) file += "-"+uri.getQuery();
		log.fine("[CACHE] Asset: "+file);
		return file.substring(1);
	}

	protected boolean isNotCached(URI uri) {
		File file = getCacheFile(uri, false);
		if(file.exists()) return false;
		else {
			try {
				// The asset is opened only to prove that it exists, and it is closed at once.
				assets.open(getAssetFilePath(uri)).close();
				return false;
			} catch (IOException e) {
				log.fine("[CACHE] Cannot find "+getCacheFile(uri, false)+" / "+getAssetFilePath(uri));
				return true;
			}
		}
	}

	/** Unregisters this cache; the assets are the application's and stay open */
	@Override
	public void close() {
		// Unregistered as default, so later lookups do not reach this cache.
		if(ResponseCache.getDefault() == this)
			ResponseCache.setDefault(null);
	}

	/**
	 * The cache file is preferred over the asset. Returns null when the url cannot be parsed or
	 * when neither a cache file nor an asset exists.
	 */
	public InputStream get(String url) {
		try {
			URI uri = getAbsolute(url);
			File file = getCacheFile(uri, false);
			if(file.exists()) {
				try {
					log.fine("[CACHE] returning InputStream from file: "+file);
					return new CachedInputStreamWrapper(url, new FileInputStream(file));
				} catch (FileNotFoundException e) {
					log.warning("WTF: file "+uri+" exists but FileNotFoundException");
				}
			}
			try {
				log.fine("[CACHE] returning InputStream from asset: "+uri);
				return new CachedInputStreamWrapper(url, assets.open(getAssetFilePath(uri)));
			} catch (IOException e) {
				log.fine("[CACHE] Cannot find "+getCacheFile(uri, false)+" / "+getAssetFilePath(uri));
				return null;
			}
		} catch (URISyntaxException e) {
			log.severe("[CACHE] Cannot find "+url+": "+e.getMessage());
			return null;
		}
	}

	/** Deletes the cache files contents. */
	public void clearCache() {
		//clear all files
		clearDirectoryContent(cacheDir);
	}

	/** Clears the given directory. */
	protected void clearDirectoryContent(File directory) {
		if(directory.exists() && directory.isDirectory()) {
			// Subdirectories are emptied before they are deleted, because a directory that is not
			// empty cannot be deleted; cacheDir itself is kept.
			for(File deletefile: directory.listFiles()) {
				if(deletefile.isDirectory()) clearDirectoryContent(deletefile);
				deletefile.delete();
			}
		}
	}

	/**
	 * Request headers are accepted but not kept, so every response carries the same fixed headers.
	 */
	class SimpleCacheResponse extends CacheResponse {

		final URI uri;
		public SimpleCacheResponse(URI uri, Map<String, List<String>> requestHeaders) {
			log.fine("[CACHE] SimpleCacheResponse: "+uri);
			this.uri = uri;
		}

		@Override
		public InputStream getBody() throws IOException {
			// The cache file is checked again when the body is read. If the asset is also missing,
			// assets.open throws an IOException.
			File file = getCacheFile(uri, false);
			if(file.exists()) {
				log.fine("[CACHE] getting from appCache: "+file);
				return new FileInputStream(file);
			}
			log.fine("[CACHE] getting from assets: "+getAssetFilePath(uri));
			return assets.open(getAssetFilePath(uri));
		}

		final Map<String, List<String>> headers;
		{
			// This instance initializer runs before the constructor body. The null key holds the
			// status line, as in HttpURLConnection header maps, and Vary is set to *.
			List<String> codeValues = new ArrayList<String>(1);
			codeValues.add("HTTP/1.1 200 OK");
			Map<String, List<String>> ourHeaders = new HashMap<String, List<String>>();
			ourHeaders.put(null, codeValues);
			List<String> varyValues = new ArrayList<String>(1);
			varyValues.add("*");
			ourHeaders.put("Vary", varyValues);
			headers = ourHeaders;
		}
		@Override
		public Map<String, List<String>> getHeaders() {
			return headers;
		}

	}

	/**
	 * Holds only its target file. The parent directories already exist because put built the file
	 * with mkDir set.
	 */
	static class SimpleCacheRequest extends CacheRequest {

		final File file;

		/** The stream opened by getBody, if any */
		OutputStream out;

		public SimpleCacheRequest(File file) {
			this.file = file;
			log.fine("[CACHE] SimpleCacheRequest: "+file);
		}

		@Override
		public void abort() {
			log.warning("[CACHE] abort mission");
			// Closes any stream opened by getBody before the partly written file is deleted.
			OutputStream o = out;
			if(o != null) {
				try {
					o.close();
				} catch (IOException e) {
					log.fine("[CACHE] cannot close "+file+": "+e.getMessage());
				}
			}
			file.delete();
		}

		@Override
		public OutputStream getBody() throws IOException {
			log.fine("[CACHE] writing to appCache: "+file);
			// Creates the target file, or truncates it if it exists.
			out = new FileOutputStream(file);
			return out;
		}

	}

	public class CachedInputStreamWrapper extends InputStream {

		/** The url to update the cache for */
		final String url;
		
		/** The wrapped stream */
		final InputStream is;

		/** Constructs an InputStream wrapper for the given url */
		CachedInputStreamWrapper(String url, InputStream is) {
			this.url = url;
			this.is = is;
		}

		/**
		 * Closes the wrapped stream and updates the cached file for the wrapped url.
		 */
		@Override
		public void close() throws IOException {
			// If closing the wrapped stream throws, updateEventually is not called.
			is.close();
			log.fine("[CACHE] Stream closed, now updating: "+url);
			updateEventually(url);
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public int read() throws IOException {
			return is.read();
		}
		
		@Override
		public int read(byte[] buffer) throws IOException {
			return is.read(buffer);
		}

		@Override
		public boolean equals(Object o) {
			// equals, hashCode and toString pass through to the wrapped stream, so a wrapper
			// compares equal to the stream it wraps.
			return is.equals(o);
		}

		@Override
		public int hashCode() {
			return is.hashCode();
		}

		@Override
		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			return is.read(buffer, byteOffset, byteCount);
		}

		@Override
		public synchronized void reset() throws IOException {
			is.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return is.skip(byteCount);
		}

		@Override
		public String toString() {
			return is.toString();
		}

	}

	/** Called when a cached stream is closed; does nothing here. */
	public void updateEventually(String url) {
	}

	@Override
	public String toString() {
		return pathPrefix+" / "+cacheDir+" / "+assets;
	}
	
	/**
	 * @param pathPrefix
	 * @param cacheDir
	 * @return true if the cache was registered with the same parameters
	 */
	public boolean same(String pathPrefix, File cacheDir) {
		// Compares both the path prefix and the cache directory by equals.
		return this.pathPrefix.equals(pathPrefix) && this.cacheDir.equals(cacheDir);
	}

}
