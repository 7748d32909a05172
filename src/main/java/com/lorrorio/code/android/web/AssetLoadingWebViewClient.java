package com.lorrorio.code.android.web;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorrorio.code.android.network.AssetLoadingCache;

import java.io.InputStream;
import java.util.logging.Logger;

public class AssetLoadingWebViewClient extends JoulWebViewClient {

    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(AssetLoadingWebViewClient.class.getName());

    /**
     * Asset cache.
     */
    protected final AssetLoadingCache cache;

    /**
     * Constructor.
     * @param jwv the wrapped JoulWebView
     * @param cache the {@link AssetLoadingCache} to use within this WebViewClient
     */
    public AssetLoadingWebViewClient(JoulWebView jwv, AssetLoadingCache cache) {
        super(jwv);
        this.cache = cache;
    }

    /**
     * Method returning <code>true</code> if the given URL can be loaded using the {@link #cache}
     * @param url the URL of the asset to load
     * @return <code>true</code> if the given URL can be loaded using the {@link #cache}
     */
    protected boolean shouldGetFromCache(String url) {
        // Defaults to false, so every request goes to the network until a subclass overrides this.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!shouldGetFromCache(url)) {
            return null;
        }

        // Only requests from the main WebView are served from the cache; any other view falls
        // through to a normal load.
        if (view == mainWebView) {
            InputStream ins = cache.get(url);
            if (ins != null) {
                log.fine("[WEB][CACHE] intercepting " + url);

                String mime;
                try {
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                    mime = myMime.getMimeTypeFromExtension(ext);
                    if (mime == null) {
                        // When the URL's extension maps to no known MIME type, the cached content
                        // is served as text/html.
                        mime = "text/html";
                    }
                    return new WebResourceResponse(mime, null, ins);
                } catch (Exception e) {
                    // Returning null below lets the WebView load the URL itself.
                    log.severe("[WEB][CACHE] WebResourceResponse: "
                            + e.getMessage());
                }
            } else {
                log.warning("[WEB][CACHE] " + url + " not cached");
            }
        } else {
            log.severe("[WEB][CACHE] Unknown WebView");
        }
        // Let the webview load the file
        return null;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (view == mainWebView) {
            log.fine("[WEB] loaded from network: " + url);

            // Every resource the main WebView loads from the network is passed to the cache.
            cache.updateEventually(url);
        } else {
            log.severe("[WEB] loaded to unknown view: " + url);
        }

    }
}
