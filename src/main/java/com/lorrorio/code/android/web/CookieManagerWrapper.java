/*
 * Acts as a java.net CookieHandler that merges the WebView cookie store with whichever handler was
 * the default at construction. Reads add the webkit cookie for the URI to the wrapped handler's
 * headers. Writes go to the wrapped handler first, then copy each Set-Cookie value into webkit.
 */
package com.lorrorio.code.android.web;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieHandler wrapper that synchronizes with the webkit cookie manager.
 */
public class CookieManagerWrapper extends CookieHandler {

	/**
	 * [FR] La gestion des cookies web.
	 */
	protected final CookieManager webkitCookies;

	/**
	 * Default cookie handler being wrapped.
	 */
	protected final CookieHandler wrapped;

	/**
	 * WebView-safe constructor.
	 */
	public CookieManagerWrapper() {
		webkitCookies = CookieManager.getInstance();
		// This is captured before this wrapper is installed as default, and it must be non-null
		// because get and put call it unconditionally.
		wrapped = CookieHandler.getDefault();
	}

	@Override
	public Map<String, List<String>> get(URI uri,
			Map<String, List<String>> requestHeaders) throws IOException {
		// The headers are copied so they can be added to without changing the map the wrapped
		// handler returned.
		Map<String, List<String>> cookieMap = new HashMap<String, List<String>>(
				wrapped.get(uri, requestHeaders));

		String cookie = webkitCookies.getCookie(uri.toString());
		if (cookie != null) {
			if (cookieMap.containsKey("Cookie")) {
				// For example, wrapped ["a=1"] plus webkit "b=2" gives ["a=1", "b=2"].
				List<String> values = new ArrayList<String>(cookieMap.get("Cookie"));
				values.add(cookie);
				cookieMap.put("Cookie", values);
			} else {
				cookieMap.put("Cookie", Arrays.asList(cookie));
			}
		}
		return cookieMap;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders)
			throws IOException {
		wrapped.put(uri, responseHeaders);

		for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
			// The check ignores case and also matches Set-Cookie2.
			if (e.getKey().toLowerCase().startsWith("set-cookie")) {
				String uriString = uri.toString();
				for (String cookie : e.getValue()) {
					webkitCookies.setCookie(uriString, cookie);
				}
			}
		}
	}
}
