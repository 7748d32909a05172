/*
 * A WebView that applies fixed settings on construction, records the URL it was last told to load,
 * and runs JavaScript. callJs tries to post a javascript: URL straight to the private WebViewCore
 * via reflection, using class handles resolved once per process in the static block and a core
 * object resolved per instance in config. If any reflective step fails, callJs falls back to
 * loadUrl. loadWebUrl chooses between reload, load and skip, and every load first sets
 * urlWebLoaded, which JoulWebViewClient compares against to pick out the main page.
 */
package com.lorrorio.code.android.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorrorio.code.android.SupportMethods;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.M)
public class PatchedWebView extends WebView {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(PatchedWebView.class.getName());
	/**
	 * Written only by loadWebUrl, just before a load or reload starts. It is null until the first
	 * such call.
	 */
	private String urlWebLoaded;
	/**
	 * The internal core object for this view. It stays null when reflection failed, and callJs
	 * then falls back to loadUrl.
	 */
	protected Object privateMWebViewCore;
	/**
	 * Static and shared by all instances, but looked up on the class of whichever core object
	 * resolved it.
	 */
	protected static Method privateSendMessage;
	/**
	 * Null when the nested class is absent, and callJs then sends the bare string instead of a
	 * wrapper object.
	 */
	protected static Class<?> getUrlDataClass;
	protected static Constructor<?> getUrlDataConstructor;
	/**
	 * Stays 0 if the field lookup fails.
	 */
	protected static int LOAD_URL;
	
	public static boolean javascriptCanComputeDeviceSize() {
		return true;
	}

	static {
		// Each lookup fails silently and independently, leaving its handles null or 0 for callJs
		// to cope with.
		try {
			getUrlDataClass = Class.forName("android.webkit.WebViewCore$GetUrlData");
			getUrlDataConstructor = getUrlDataClass.getDeclaredConstructor();
			getUrlDataConstructor.setAccessible(true);
		} catch (ClassNotFoundException | SecurityException | NoSuchMethodException e) {
			// not available on this platform
		}
		try {
			final Class<?> eventHubClass = Class.forName("android.webkit.WebViewCore$EventHub");
			final Field field = eventHubClass.getDeclaredField("LOAD_URL");
			field.setAccessible(true);
			LOAD_URL = (Integer)field.get(null);
		} catch (ClassNotFoundException | SecurityException | NoSuchFieldException
				| IllegalArgumentException | IllegalAccessException e) {
			// not available on this platform
		}
	}
	
	public PatchedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		config();
	}

	public PatchedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		config();
	}

	public PatchedWebView(Context context) {
		super(context);
		config();
	}
	/**
	 * First tries getWebViewCore on WebView itself. When that method does not exist, it calls the
	 * same method on the object in the private mProvider field instead. The lookup runs again
	 * whenever either handle is null, for example on a new instance whose core is not yet known.
	 * All reflective failures are swallowed, and the fields keep their earlier values.
	 */
	protected void setPrivateSendMessage() {
		try {
			if(privateMWebViewCore == null || privateSendMessage == null) {
				Method m;
				Object instance;
				try {
					m = WebView.class.getDeclaredMethod("getWebViewCore");
					instance = this;
				} catch(NoSuchMethodException e) {
					Class<?> clazz = Class.forName("android.webkit.WebViewClassic");
					m = clazz.getDeclaredMethod("getWebViewCore");
					Field f = WebView.class.getDeclaredField("mProvider");
					f.setAccessible(true);
					instance = f.get(this);
				}
				m.setAccessible(true);
				instance = m.invoke(instance);
				privateMWebViewCore = instance;
				privateSendMessage = instance.getClass().getDeclaredMethod("sendMessage", int.class, Object.class);
				privateSendMessage.setAccessible(true);
			} 
		} catch(IllegalArgumentException e) {
		} catch(SecurityException e) {
		} catch(NoSuchMethodException e) {
		} catch(IllegalAccessException e) {
		} catch(InvocationTargetException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		}
	}
	
	/**
	 * Null or empty scripts are ignored, and the prefix is added when missing, so "f()" becomes
	 * "javascript:f()". The payload is either the string or a GetUrlData with its mUrl set,
	 * depending on which private class exists. Any failure, including NullPointerException when
	 * the handles were never resolved, falls back to super.loadUrl.
	 */
	public void callJs(String js)  {
		log.fine("[JS] " + js);
		if(js == null || js.length() == 0)
			return;
		if(!js.startsWith("javascript:")) {
			js = "javascript:" + js;
		}
		try {
			if(getUrlDataClass == null) {
				privateSendMessage.invoke(privateMWebViewCore, LOAD_URL, js);
			}
			else {
				Object getUrlData = getUrlDataConstructor.newInstance();
				Field mUrl = getUrlDataClass.getDeclaredField("mUrl");
				mUrl.setAccessible(true);
				mUrl.set(getUrlData, js);
				privateSendMessage.invoke(privateMWebViewCore, LOAD_URL, getUrlData);
			}
		} catch (IllegalArgumentException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (IllegalAccessException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (InvocationTargetException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (NullPointerException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (SecurityException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (NoSuchFieldException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		} catch (InstantiationException e) {
			log.fine("JS called : " + js);
			super.loadUrl(js);
		}

	}
	/**
	 * Without forceLoad, javascript: URLs are never navigated to.
	 */
	protected boolean shouldLoad(String url) {
		return !url.startsWith("javascript:"); 
		// no need to load javascript.
	}
	
	/**
	 * Compares with the page currently shown, so url must not be null.
	 */
	protected boolean sameURL(String url) {
		return url.equals(getUrl());
	}
	
	public String getUrlWebLoaded() {
		return urlWebLoaded;
	}
	
	/**
	 * A null url with forceLoad reloads the current page and records it. A URL that is already
	 * shown is loaded again only with forceLoad. A different URL loads when forced or when
	 * shouldLoad allows it. Each loading branch clears JSCallBuffer unless keepBuffer is true, and
	 * returns true. Example: a javascript: URL that is not forced, while another page is shown, is
	 * only logged and returns false.
	 */
	public boolean loadWebUrl(String url, boolean forceLoad, boolean keepBuffer) {
		if(url == null) {
			if(forceLoad) {
				urlWebLoaded = getUrl();

				log.info("[WEB][URL] reload: " + urlWebLoaded);
				if(!keepBuffer)
					JSCallBuffer.get().clear();
				
				super.reload();
				return true;
			}
			else {
				log.fine("[WEB][URL] Useless call to loadWebUrl(null, false)");
			}
		}
		else if(sameURL(url)) {
			if(forceLoad) {
				log.info("[WEB][URL] reload same: " + url);
				urlWebLoaded = url;
				
				if(!keepBuffer)
					JSCallBuffer.get().clear();
				
				loadUrl(url);
				return true;
			} else {
				log.info("[WEB][URL] Already loaded: " + url);
			}
		} else {
			if(forceLoad) {
				log.info("[WEB][URL] forceLoad: " + url);
				urlWebLoaded = url;
				
				if(!keepBuffer)
					JSCallBuffer.get().clear();
				
				loadUrl(url);
				return true;
			}
			else if(shouldLoad(url)) {
				log.info("[WEB][URL] load: " + url + " from " + getUrl());
				urlWebLoaded = url;
				
				if(!keepBuffer)
					JSCallBuffer.get().clear();
				
				loadUrl(url);
				return true;
			}
			else {
				log.warning("[WEB][URL] " + url + " not loaded");
			}
		}
		return false;
	}

	protected void hideKeyboard() {
		super.loadUrl("javascript:;");
	}

	/**
	 * Runs from every constructor. Its last step resolves the reflective handles, so callJs can
	 * use the direct path only after construction has finished.
	 */
	public void config() {
		WebSettings webSettings = getSettings();
		webSettings.setDefaultFontSize(16);
		webSettings.setDefaultFixedFontSize(13);
		webSettings.setNeedInitialFocus(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		SupportMethods.setAllowContentAccess(webSettings, true);
		webSettings.setAllowFileAccess(true);
		SupportMethods.setAllowUniversalAccessFromFileURLs(webSettings, false);
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setSaveFormData(true);

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		SupportMethods.setEnableSmoothTransition(webSettings, false);
		
		setPrivateSendMessage();
	}

}
