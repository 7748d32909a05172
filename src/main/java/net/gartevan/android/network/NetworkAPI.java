/*
 * Runs one HTTP(S) transaction that is configured through chained setters and handed to a subclass
 * through onResponse or onFailure. run() lets only one execution through at a time. runImpl opens
 * the connection, applies the timeout, cookies and body, then blocks on the status code while
 * recording elapsed-clock times that subclasses can read during onResponse. It then decodes gzip
 * and dispatches. After every run, reset() clears url, payload and the boolean options, so these
 * must be set again before the next run; method and timeout persist.
 */
package net.gartevan.android.network;

import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.gartevan.android.control.ApplicationConfig;
import net.gartevan.android.control.Broadcasts;

/**
 * Routines reseau destinees a des transactions HTTP(S).
 */
public abstract class NetworkAPI implements Runnable {

    private static final Logger log = Logger.getLogger("NetworkAPI");


    public static final String GZIP = "gzip";
    public static final String BROADCAST_HTTP_ERROR = "net.gartevan.network.BROADCAST_HTTP_ERROR";

    /**
     * Set on each run and never cleared by reset, so they keep the last run's values until the
     * next request.
     */
    private long elapsedAtSent, elapsedAtReceived;
    private long millisAtSent;


    private final AtomicBoolean pending = new AtomicBoolean();
    private String url, method;
    private byte[] payload;
    private boolean fromCache, useCookies, gzipData;
    private Integer timeout;
    public static final long MIN_LENGTH_FOR_GZIP = 250;




    @Override
    public void run() {

        // un seul passage a la fois
        if (pending.compareAndSet(false, true)) {
            try {
                runImpl();
            } catch (Throwable e) {
                // The flag is released in this finally as well, so a throwing runImpl cannot leave
                // the instance permanently pending.
                try {
                    log.log(Level.SEVERE, "Network error handler throw an other error... wtf", e);
                } finally {
                    pending.set(false);
                }
            }
            pending.set(false);
        } else {
            return;
        }
    }

    protected void runImpl() {
        InputStream inforStream = null;
        boolean faked = false;
        Integer httpCode = null;

        HttpURLConnection url = null;

        try {
            url = initConnection();

            // The connect timeout is half the read timeout, e.g. 10000 gives 5000 to connect and
            // 10000 to read; null keeps the connection defaults.
            if (timeout != null) {
                url.setConnectTimeout(timeout / 2);
                url.setReadTimeout(timeout);
            }

            if (useCookies) {
                addCookieHeaders(url);
            }

            // The body must be fully written before getResponseCode; a non-GET request without
            // body uses fixed length 0 so an explicit empty length is sent.
            if (hasPayload()) {
                writeOutput(url);
            } else if (!"GET".equals(method)) {
                url.setFixedLengthStreamingMode(0);
            }

            // METHODE BLOQUANTE
            elapsedAtSent = SystemClock.elapsedRealtime();
            millisAtSent = SystemClock.uptimeMillis();
            // On failure the code is read a second time so onFailure can report it; the finally
            // still records the receive time, and if the retry throws, its exception replaces the
            // first.
            try {
                httpCode = url.getResponseCode();
            } catch (Throwable e) {
                // nouvelle tentative de lecture du code HTTP pour le signalement de l'echec
                try {
                    httpCode = url.getResponseCode();
                } finally {
                    elapsedAtReceived = SystemClock.elapsedRealtime();
                }
                throw e;
            }
            elapsedAtReceived = SystemClock.elapsedRealtime();

            BufferedInputStream ips;
            // Decompressed only when the server answers exactly "gzip", which initConnection
            // advertises through Accept-Encoding. HttpURLConnection throws from getInputStream for
            // error statuses, so those reach onFailure with the code already read.
            if (GZIP.equals(url.getContentEncoding())) {
                ips = new BufferedInputStream(new GZIPInputStream(url.getInputStream()));
            } else {
                ips = new BufferedInputStream(url.getInputStream());
            }
            inforStream = ips;

            try {

                if (useCookies) {
                    udpateCookies(url);
                }

                // succes de la requete
                faked = (httpCode != null && (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_NO_CONTENT || httpCode == HttpURLConnection.HTTP_NOT_MODIFIED));
                if (!faked) {
                    // notification protocolaire
                    broadcastHttpError(httpCode);
                }
                onResponse(httpCode, ips, faked);

            } catch (Throwable e) {
                log.log(Level.SEVERE, "Something goes wrong when parsing http(s) response", e);
            }


        } catch (Throwable e) {

            // Cleanup sits in finally so the stream, connection and configuration are released
            // even if onFailure throws.
            try {
                onFailure(httpCode, e);
            } finally {
                if (inforStream != null) {
                    try {
                        inforStream.close();
                    } catch (Throwable ignored) {
                    }
                }

                if (url != null) {
                    url.disconnect();
                }
                reset();
            }

            return;
        }

        // Reached only when the outer try completed, so inforStream was assigned.
        try {
            inforStream.close();
        } catch (Throwable ignored) {
        }
        if (url != null) {
            url.disconnect();
        }
        reset();
    }


    protected Intent prepareErrorIntent(Integer httpCode) {
        return prepareErrorIntent(httpCode, BROADCAST_HTTP_ERROR);
    }


    protected Intent prepareErrorIntent(Integer httpCode, String action) {
        // A missing code, e.g. when the connection never opened, is reported as 408 in the int
        // extra "code".
        httpCode = (httpCode == null) ? HttpURLConnection.HTTP_CLIENT_TIMEOUT : httpCode;
        Intent intent = new Intent(action);
        intent.putExtra("code", (int) httpCode);
        return intent;
    }


    public void broadcastHttpError(Integer httpCode) {
        final Intent intent = prepareErrorIntent(httpCode);
        Broadcasts.send(intent);
    }


    /**
     * Clears url, payload, fromCache, useCookies and gzipData; method and timeout are kept.
     */
    protected NetworkAPI reset() {
        this.url = null;
        payload = null;
        fromCache = useCookies = gzipData = false;
        return this;
    }


    public boolean isPending() {
        return pending.get();
    }


    protected abstract void onResponse(Integer httpCode, InputStream inputStream, boolean faked);


    /**
     * Temps en milliseconde sur l'horloge transmise de redemarrage de l'appareil au moment ou la requete fut envoyee.
     * Cette methode doit etre appelee dans la methode {@link #onResponse(Integer, java.io.InputStream, boolean)}
     * @return Le temps en millisecond ecoule.
     */
    public long getRequestElapsedAtSent() {
        return elapsedAtSent;
    }

    public long getMillisAtSent() {
        return millisAtSent;
    }

    /**
     * Les messages textuels sont presumes etre dans ce format, override si besoin.
     */
    public String payloadContentType() {
        return "application/json;charset=UTF-8";
    }

    /**
     * Temps en milliseconde sur l'horloge transmise de redemarrage de l'appareil au moment ou le premier octet de la reponse fut recu.
     * Cette methode doit etre appelee dans la methode {@link #onResponse(Integer, java.io.InputStream, boolean)}
     * @return Le temps en millisecond ecoule.
     */
    public long getRequestElapsedAtReceived() {
        return elapsedAtReceived;
    }


    /**
     * Needs url and method set beforehand; response caching is allowed only when fromCache()
     * agrees.
     */
    protected HttpURLConnection initConnection() throws IOException {
        HttpURLConnection result = (HttpURLConnection) new URL(url).openConnection();
        result.setRequestMethod(method);
        result.setRequestProperty("Accept-Encoding", GZIP);
        result.setRequestProperty("User-Agent", ApplicationConfig.get().getUserAgent());
        result.setUseCaches(fromCache());
        return result;
    }


    protected boolean isLocalRequest(HttpURLConnection url) {
        // A plain substring test on the whole URL, so "192.168." anywhere, including path or
        // query, counts as local.
        return url.getURL().toString().contains("192.168.");
    }

    protected boolean devHack(HttpURLConnection url) {
        // The explicit length is the uncompressed payload size, which stays correct because
        // writeOutput never gzips a local request.
        if (isLocalRequest(url)) {
            // requete locale : longueur explicite au lieu du mode chunked
            url.setRequestProperty("Content-Length", "" + estimatedSize());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ecriture de la charge utile dans le socket.
     */
    protected void writeOutput(HttpURLConnection url) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        url.setDoOutput(true);

        if (!devHack(url)) {
            // A chunk length of 0 lets the connection pick its default chunk size.
            url.setChunkedStreamingMode(0);
        }

        url.setRequestProperty("Content-Type", payloadContentType());

        OutputStream ops;
        if (gzipData && !isLocalRequest(url)) {
            url.setRequestProperty("Content-Encoding", GZIP);
            ops = new GZIPOutputStream(url.getOutputStream());
        } else {
            ops = url.getOutputStream();
        }
        if (payload != null) {
            ops.write(payload);
        }
        // Closing finishes the gzip trailer when compressing, and completes the body either way.
        ops.close();

    }

    /**
     * Implementation par defaut, reponsable de la signalisation generique de l'erreur.
     *
     * @param httpCode Code HTTP (null s'il n'a pas etait lu...)
     * @param e        L'exception
     */
    protected void onFailure(Integer httpCode, Throwable e) {
        broadcastHttpError(httpCode);
    }


    protected boolean fromCache() {
        // Caching applies only to GET, whatever fromCache(boolean) was given.
        return "GET".equalsIgnoreCase(method) && fromCache;
    }


    protected boolean hasPayload() {
        return payload != null;
    }


    protected long estimatedSize() {
        return (payload != null) ? payload.length : 0;
    }


    public NetworkAPI method(String method) {
        // Stored upper-cased, so "post" and "POST" behave the same; a null method throws here.
        this.method = method.toUpperCase();
        return this;
    }


    public NetworkAPI url(String url) {
        this.url = url;
        return this;
    }


    public NetworkAPI setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public NetworkAPI payload(String payload) {
        try {
            // If the encoding is rejected, the error is logged and the previous payload stays in
            // place.
            this.payload = payload.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "Unable to build byte payload from string", e);
        }
        return this;
    }


    public NetworkAPI payload(byte[] payload) {
        this.payload = payload;
        return this;
    }


    public NetworkAPI gzipData(boolean gzipData) {
        this.gzipData = gzipData;
        return this;
    }


    public NetworkAPI useCookies(boolean useCookies) {
        this.useCookies = useCookies;
        return this;
    }


    public NetworkAPI fromCache(boolean fromCache) {
        this.fromCache = fromCache;
        return this;
    }


    protected void addCookieHeaders(HttpURLConnection urlConnection) {
        String cookie = CookieManager.getInstance().getCookie(urlConnection.getURL().toString());
        if (cookie != null && cookie.length() > 0) {
            urlConnection.addRequestProperty("Cookie", cookie);
        }
    }


    protected void udpateCookies(HttpURLConnection urlConnection) {
        final Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        // Both Set-Cookie and Set-Cookie2 values are stored against the request URL, one call per
        // header value.
        if (headerFields.containsKey("Set-Cookie")) {
            for (String s : headerFields.get("Set-Cookie")) {
                CookieManager.getInstance().setCookie(urlConnection.getURL().toString(), s);
            }
        }
        if (headerFields.containsKey("Set-Cookie2")) {
            for (String s : headerFields.get("Set-Cookie2")) {
                CookieManager.getInstance().setCookie(urlConnection.getURL().toString(), s);
            }
        }
    }


    public String getUrl() {
        return url;
    }

    public static boolean gzipRequest(long payloadLength) {
        // Strictly greater: 250 bytes gives false, 251 gives true.
        return payloadLength > MIN_LENGTH_FOR_GZIP;
    }
}
