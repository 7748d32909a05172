/*
 * Robolectric tests of offline web assets. WebFactory.appCache builds an AssetLoadingCache rooted
 * at a files directory. AssetLoadingWebViewClient consults that cache to answer a WebView's
 * requests from saved files or app assets. The same cache, installed as the JVM-wide
 * ResponseCache, stores native GET responses and replays them when the network is gone. Other
 * tests read a WebView ApplicationCache database through AppCacheReader and pass cookies both ways
 * between the WebView CookieManager and java.net's CookieHandler.
 */
package com.lorrorio.code.android.web;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.lorrorio.code.android.network.AssetLoadingCache;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.gartevan.android.control.ApplicationConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U1: offline web assets, as a caller of WebFactory and its helpers uses them. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAssetsJobTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every cache built in these tests is rooted here.
     */
    private final File dir = new File(ctx.getFilesDir(), "web");
    private HttpServer server;

    @After
    public void tearDown() {
        // ResponseCache and CookieHandler defaults are process-wide, so they are cleared to keep
        // one test's cache and cookies out of the next. The server is stopped here too, in case an
        // assertion failed before the test stopped it.
        ResponseCache.setDefault(null);
        CookieHandler.setDefault(null);
        if (server != null) server.stop(0);
    }

    @Test
    public void pageRequestIsAnsweredFromCacheFilesThenAssets() throws IOException {
        WebFactory factory = new WebFactory(ctx);
        AssetLoadingCache cache = factory.appCache("http://localhost:8080/app/", dir);
        write(new File(dir, "localhost/8080/app/index.html"), "<p>offline</p>");
        JoulWebView view = new JoulWebView(ctx);
        AssetLoadingWebViewClient client = new AssetLoadingWebViewClient(view, cache) {
            // Forcing shouldGetFromCache to true sends every URL through the cache.
            @Override protected boolean shouldGetFromCache(String url) { return true; }
        };

        // A directory URL ending in "/" is answered from its index.html, with mime type text/html.
        WebResourceResponse page = client.shouldInterceptRequest(view, get("http://localhost:8080/app/"));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<p>offline</p>", read(page.getData()));
        assertEquals(read(ctx.getAssets().open("logging.properties")),
                read(client.shouldInterceptRequest(view, get("file:///logging.properties")).getData()));
        // A URL with no saved file gives null, which lets the WebView load it itself.
        assertNull(client.shouldInterceptRequest(view, get("http://localhost:8080/app/missing.js")));
        write(new File(dir, "localhost/8080/app/js/a.js"), "var a;");
        // get also takes a path relative to the base URL. A file written after the client was
        // built is still found, so lookups go to the directory each time.
        assertEquals("var a;", read(cache.get("js/a.js")));
        // first use after an install or update: the WebView's own cache is cleared once
        assertTrue(factory.checkWebCache(view));
        assertFalse(factory.checkWebCache(view));
        // another name replaces the cache; the app's shared AssetManager stays open
        InputStream again = factory.appCache("http://localhost:8080/other/", dir).get("file:///logging.properties");
        assertEquals(read(ctx.getAssets().open("logging.properties")), read(again));
    }

    @Test
    public void getResponsesAreStoredAndLaterServedWithoutNetwork() throws IOException {
        // Port 0 takes any free port. The handler echoes the request URI, so the body names the
        // exact URL, query included.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = ("served " + x.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/main.js?v=2";
        ResponseCache.setDefault(new WebFactory(ctx).appCache("http://localhost:8080/app/", dir));

        assertEquals("served /app/main.js?v=2", read(new URL(url).openStream()));
        server.stop(0);
        // Set to null so tearDown does not stop the server a second time.
        server = null;
        // With the server gone, this connection can only be answered from the stored response,
        // which keeps status 200, the body and the ?v=2 query.
        HttpURLConnection offline = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, offline.getResponseCode());
        assertEquals("served /app/main.js?v=2", read(offline.getInputStream()));
    }

    @Test
    public void appCacheReaderReadsTheApplicationCacheDatabase() {
        // The reader looks for ApplicationCache.db under ApplicationConfig's external
        // backup-to-cache directory. The two tables link a URL in CacheResources to the row of
        // CacheResourceData that holds its bytes.
        File path = new File(ApplicationConfig.get().getExternalDirBackupToCacheDir(), "ApplicationCache.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("create table CacheResourceData (id integer primary key, data blob)");
        db.execSQL("create table CacheResources (url text, data integer)");
        db.execSQL("insert into CacheResourceData values (?, ?)", new Object[]{7, new byte[]{1, 2, 3}});
        db.execSQL("insert into CacheResources values (?, ?)", new Object[]{"http://localhost:8080/app/a.png", 7});
        db.close();

        AppCacheReader reader = new JoulWebView(ctx).getAppcacheReader();
        assertArrayEquals(new byte[]{1, 2, 3}, reader.getResource("http://localhost:8080/app/a.png"));
        // An unknown URL gives null rather than an exception.
        assertNull(reader.getResource("http://localhost:8080/app/b.png"));
    }

    @Test
    public void cookiesGoBothWaysBetweenWebViewAndNativeRequests() throws IOException {
        URI uri = URI.create("http://localhost:8080/app/");
        // The WebView side already holds a cookie, and a java.net CookieManager is the default
        // handler before the wrapper is made.
        CookieManager.getInstance().setCookie(uri.toString(), "web=1");
        CookieHandler.setDefault(new java.net.CookieManager());
        CookieManagerWrapper cookies = new CookieManagerWrapper();

        // A Set-Cookie passed to put also lands in the WebView's CookieManager.
        cookies.put(uri, Map.of("Set-Cookie", List.of("native=2")));
        assertTrue(CookieManager.getInstance().getCookie(uri.toString()).contains("native=2"));
        // get builds the Cookie header from both sides: the native cookie comes first, then the
        // WebView's cookie string containing web=1.
        List<String> sent = cookies.get(uri, Map.of()).get("Cookie");
        assertEquals("native=2", sent.get(0));
        assertTrue(sent.get(1).contains("web=1"));
    }

    /** A page's GET, in the form a WebView on API 21+ hands it to its client. */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Parent directories are created first so nested cache paths such as localhost/8080/app/js
     * work.
     */
    private static void write(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stream passed in is closed here, so callers hand streams over without closing them.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
