package com.lorrorio.code.android.web;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.lorrorio.code.android.web.bridge.JsonEmail;
import com.lorrorio.code.android.web.bridge.WebViewControls;

import java.io.File;

/**
 * Methods related to the specific behaviours of the app.
 * 
 */
public interface JoulWebActivityController {

	/**
	 * Method triggered after page loading has started.
	 * 
	 * @param wv
	 * @param url
	 * @param favicon
	 */
	void onPageStarted(WebView wv, String url, Bitmap favicon);

	/**
	 * Method triggered after page loading has finished.
	 * 
	 * @param wv
	 * @param url
	 */
	void onPageFinished(WebView wv, String url);

	/**
	 * Method triggered when the Custom ChromeClient receives a message such as
	 * console.error() or console.log().
	 * 
	 * @param cm
	 * @return true if the message was handled
	 */
	boolean onConsoleMessage(ConsoleMessage cm);

	/**
	 * Method triggered when an error has occurred in the loading of a web page,
	 * ie by the Custom WebViewClient.
	 * 
	 * @param view
	 * @param errorCode
	 * @param description
	 * @param furl
	 * @param method
	 */
	void onReceivedError(JoulWebView view, int errorCode, String description, String furl,
			String method);

	/**
	 * Method triggered when the Bridge needs to determine the URL.
	 * 
	 * @param wvProxy
	 */
	void setUrlFromJs(WebViewControls wvProxy);

	/**
	 * Method triggered when the Bridge needs to trigger to the mailer for
	 * sending.
	 * 
	 * @param email
	 */
	void sendMailNow(JsonEmail email);

	/**
	 * Method triggered afte WebView instantiation and before loading initial
	 * URL.
	 */
	void onSetup();

	/**
	 * Returns the initial URL to load.
	 * 
	 * @return
	 */
	String getDefaultUrl();

	/**
	 * Returns the directory used by the app.
	 * 
	 * @return
	 */
	File getDir();

	/**
	 * Returns URL of JS to inject in Web View
	 * 
	 * @return
	 */
	String getJsUrl();

	/**
	 * Resolves the URL to load for an intent.
	 * 
	 * @return the resolved URL
	 */
	String resolveIntentUrl(String intentUrl);

}
