/*
 * A WebViewClient that sends mailto links to an external activity, fetches the main page itself on
 * API levels below M so that its HTTP status can be seen, and broadcasts intents when loading
 * starts, finishes or fails. The main page is the URL that PatchedWebView recorded through
 * getUrlWebLoaded. interceptPageRequest clears loadedWithError. handleError sets it and counts the
 * failure in webviewErrors. onPageFinished sends WEBVIEW_LOADED and resets the count only when no
 * error was flagged, so error and loaded broadcasts for one page exclude each other.
 */
package com.lorrorio.code.android.web;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Broadcasts;

public class JoulWebViewClient extends WebViewClient {
	
	/**
	 * The main URL is read from this view's getUrlWebLoaded(), and handleError drops errors for
	 * any other URL.
	 */
	final protected JoulWebView mainWebView;

	public JoulWebViewClient(final JoulWebView mainWebView) {
		this.mainWebView = mainWebView;
		this.webviewErrors = 0;
		loadedWithError = false;
	}
	
	/**
	 * Returning true stops the WebView from navigating to the mailto URL, because an ACTION_VIEW
	 * intent opens it instead. Every other URL gets the default handling.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith("mailto:")) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		if( ("mailto").equals(request.getUrl().getScheme()) ) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, request);
	}
	
	/**
	 * On API levels below 21 only the request whose URL equals the recorded main URL is fetched by
	 * hand, so subresources load normally. The cast means the view must be a PatchedWebView.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return super.shouldInterceptRequest(view, url);
		}
		// pre android 5.0
		if(!url.equals(((PatchedWebView)view).getUrlWebLoaded())) {
			return super.shouldInterceptRequest(view, url);
		}
		return interceptPageRequest(view, url);
	}

	/**
	 * Only API 21 and 22 reach the interception here, and only for a GET of the main URL, because
	 * interceptPageRequest always sends a GET and could not replay another method or its body.
	 * From API M on, the default loader handles every request.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return super.shouldInterceptRequest(view, request);
		}
		// after android 5.0 and before android 6.0
		if(!request.getUrl().toString().equals(((PatchedWebView)view).getUrlWebLoaded())) {
			return super.shouldInterceptRequest(view, request);
		}
		if(!request.getMethod().equalsIgnoreCase("get")) {
			return super.shouldInterceptRequest(view, request);
		}
		return interceptPageRequest(view, request.getUrl().toString());
	}	

	/**
	 * Loading the page through HttpURLConnection makes the status code visible, and the body
	 * stream is handed to the WebView as the response. Every failure path calls handleError and
	 * returns an empty body, so the WebView gets a blank page instead of its own error page.
	 */
	protected WebResourceResponse interceptPageRequest(WebView view, String url) {
		// Cleared first, so that only this attempt decides whether onPageFinished broadcasts
		// WEBVIEW_LOADED.
		loadedWithError = false;
		HttpURLConnection urlConn;
		String error;
		// Stays negative if getResponseCode never returns, and that maps to ERROR_CONNECT when the
		// error is reported.
		int httpResponseCode = ERROR_UNKNOWN;
		try {
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("User-Agent", ApplicationConfig.get().getUserAgent());
			urlConn.setUseCaches(false);
			urlConn.setFixedLengthStreamingMode(0);
		}
		catch (Throwable e) {
			error = e.getMessage();
			handleError(ERROR_CONNECT, error, url, "get");
			return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
		}
		try {
			httpResponseCode = urlConn.getResponseCode();
			// A URL without a recognised extension, such as a bare path, gets no MIME type from
			// the map and falls back to text/html.
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if(type == null) {
				type = "text/html";
			}
			// For error statuses HttpURLConnection throws IOException here, so a 404 reaches the
			// catch below with httpResponseCode already holding 404.
			InputStream inputStream = urlConn.getInputStream();
			if(inputStream == null) {
				inputStream = new ByteArrayInputStream(new byte[0]);
			}
			return new WebResourceResponse(type, null, inputStream);
		}
		catch (IOException e) {
			error = e.getMessage();
			// retry to read the status code of the failed request
			try {
				httpResponseCode = urlConn.getResponseCode();
			}
			catch (IOException e2) {
				// the first error is reported
			}
			catch (Throwable e2) {
				error = e2.getMessage();
			}
		}
		catch (Throwable e) {
			error = e.getMessage();
		}
		// Example: a 500 response is reported as 500, while getResponseCode returning -1 (no valid
		// HTTP response) or the untouched ERROR_UNKNOWN is reported as ERROR_CONNECT.
		handleError(httpResponseCode<0?ERROR_CONNECT:httpResponseCode, error, url, "get");
		return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
	}

    /**
     * Intent actions sent through Broadcasts.send. Only the three below are used in this class.
     */
    public static final String WEBVIEW_LOADED = "net.gartevan.android.WEBVIEW_LOADED";
    public static final String WEBVIEW_START_LOADING = "net.gartevan.android.WEBVIEW_START_LOADING";
	public static final String WEBVIEW_JS_ERROR_ONLOAD = "net.gartevan.android.WEBVIEW_JS_ERROR_ONLOAD";
	public static final String WEBVIEW_HTTP_ERROR = "net.gartevan.android.WEBVIEW_HTTP_ERROR";
	
	/**
	 * True from the first reported main-page error until onPageFinished or the next
	 * interceptPageRequest clears it. While it is set, start and loaded broadcasts are suppressed.
	 */
	protected boolean loadedWithError;
	/**
	 * The number of consecutive main-page errors, sent as the nbErrors extra. Only an error-free
	 * onPageFinished resets it to 0.
	 */
	protected int webviewErrors;
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(JoulWebViewClient.class.getName());
	/**
	 * On API M and later, non-GET and non-http requests are ignored. On every level, URLs other
	 * than the main one are ignored, so failing images or scripts never count. The remaining
	 * errors set the flag, increase the count, broadcast WEBVIEW_HTTP_ERROR with url, code,
	 * description and nbErrors, and are logged.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void handleError(final int errorCode, final String description, final String url, final String method) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(!method.equalsIgnoreCase("get") || url == null || !url.startsWith("http")))
			return;
		if(!url.equals(mainWebView.getUrlWebLoaded())) {
			return;
		}
		loadedWithError = true;
		webviewErrors++;
		Intent i = new Intent(WEBVIEW_HTTP_ERROR);
		i.putExtra("url", url);
	    i.putExtra("code", errorCode);
	    i.putExtra("description", description);
		i.putExtra("nbErrors", webviewErrors);
		Broadcasts.send(i);
		log.severe("[WebViewClient][ERROR] " + errorCode + " : " + description
				+ " : " + url);
	}
	
	/**
	 * The platform calls this for any resource with an error status, so filtering happens in
	 * handleError.
	 */
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		handleError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString(), request.getMethod());
	}
	
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
		handleError(errorResponse.getErrorCode(), errorResponse.getDescription().toString(), request.getUrl().toString(), request.getMethod());
	}
	
	/**
	 * Below API M this returns at once, so on those levels errors come only from
	 * interceptPageRequest. Otherwise the error is forwarded as a GET.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		handleError(errorCode, description, failingUrl, "get");
	}
	
	/**
	 * Example: a 404 main page sets the flag, so finishing sends no loaded broadcast and nbErrors
	 * stays 1. The next clean load then broadcasts WEBVIEW_LOADED and resets the count to 0.
	 */
	@Override
	public void onPageFinished (WebView view, String url) {
		if(!loadedWithError) {
			webviewErrors = 0;
			Intent i = new Intent(WEBVIEW_LOADED);
			i.putExtra("url", url);
			Broadcasts.send(i);
		}
		loadedWithError = false;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(!loadedWithError) {
			Intent i = new Intent(WEBVIEW_START_LOADING);
			i.putExtra("url", url);
			Broadcasts.send(i);
		}
	}

}
