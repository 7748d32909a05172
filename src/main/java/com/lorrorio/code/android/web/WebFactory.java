/*
 * Owns a single AssetLoadingCache per factory and replaces it when the path prefix or directory
 * changes. After every appCache(prefix, dir) call it compares the app version against the one
 * stored in SharedPreferences. On a change it clears the asset cache and raises a flag that
 * checkWebCache consumes once to clear a WebView's cache. appCache with arguments must run before
 * the no-argument appCache or checkWebCache can do anything.
 */
package com.lorrorio.code.android.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.lorrorio.code.android.network.AssetLoadingCache;
import com.lorrorio.code.lib.base.NullException;

import java.io.File;
import java.util.logging.Logger;

import net.gartevan.android.control.ApplicationConfig;

public class WebFactory {
	protected final Context context;
	private static final java.util.logging.Logger log = Logger.getLogger(WebFactory.class.getName());
	/**
	 * True after a version change until one WebView has had its cache cleared.
	 */
	protected boolean webCacheNotCleared;
	protected AssetLoadingCache cache;

	public WebFactory(final Context context) {
		this.context = context;
		this.webCacheNotCleared = false;
	}

	/**
	 * Relies on cache being non-null, which appCache guarantees before calling. The new version is
	 * written with commit() before the asset cache is cleared.
	 */
	protected void clearCacheOnUpdate() {
		PreferenceManager.getDefaultSharedPreferences(context);

		final SharedPreferences sp = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        final String version = ApplicationConfig.get().appVersion;
        if(!version.equals(sp.getString("app_version_setting", ""))) {
        	log.fine("[CACHE] Clearing files");
            sp.edit().putString("app_version_setting", version).commit();
            cache.clearCache();
            webCacheNotCleared = true;
        } else {
        	log.fine("App version up to date");
        }
	}

	/**
	 * lazy creation; the cache is replaced when the name or the directory differs
	 * @return the cache in use
	 */
	public AssetLoadingCache appCache(final String pathPrefix,
			final File filesDirectory) {
		if(cache == null) {
			setCache(pathPrefix, filesDirectory);
		} else if(cache.same(pathPrefix, filesDirectory)) {
			log.fine("[CACHE] still using " + cache);
		} else {
			cache.close();
			setCache(pathPrefix, filesDirectory);
		}
		clearCacheOnUpdate();
		return cache;
	}

	protected void setCache(final String pathPrefix,
			final File filesDirectory) {
		cache = new AssetLoadingCache(pathPrefix, filesDirectory, context);
		log.fine("[CACHE] lazy creation " + cache);
	}

	/**
	 * Clears the cache of the first WebView passed in after a version change, disk files included,
	 * and returns true. Later calls return false until the version changes again.
	 */
	public boolean checkWebCache(final WebView webView) {
		if(webCacheNotCleared) {
			webView.clearCache(true);
			webCacheNotCleared = false;
			return true;
		}
		return false;
	}

	/**
	 * not lazy creation
	 * @return the cache in use
	 * @throws NullException if no cache has been created yet
	 */
	public AssetLoadingCache appCache() throws NullException {
		if(cache == null)
			throw new NullException();
		return cache;
	}
}
