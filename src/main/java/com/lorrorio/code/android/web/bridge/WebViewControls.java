/*
 * Adds navigation to the view hints: a target url plus reload and clear-cache flags. The url
 * constructor turns both flags on, while the protected no-argument constructor leaves reload null
 * and clearCache false. isValid also accepts an object that only asks to navigate.
 */
package com.lorrorio.code.android.web.bridge;

public class WebViewControls extends ViewControls {

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Fields
    private static final long serialVersionUID = 6910778481081823955L;

    String url;
    Boolean reload;
    boolean clearCache;

    // ººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Constructor
    protected WebViewControls() {}

    public WebViewControls(String url) {
        this.url = url;
        this.reload = true;
        this.clearCache = true;
    }

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Navigation

    public String getUrl() {
        return url;
    }

    public boolean needReload() {
        // A missing reload flag reads as false.
        return reload != null ? reload : false;
    }

    public boolean needClearCache() {
        return clearCache;
    }

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Getters
    @Override
    public boolean isValid() {
        return super.isValid() || hasNavigation();
    }

    public boolean hasNavigation() {
        return url != null || needReload();
    }

}
