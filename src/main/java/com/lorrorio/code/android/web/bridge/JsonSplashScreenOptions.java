/*
 * Holds splash screen options as nullable fields, so a parsed request can leave any of them unset.
 * The setters return this so calls can be chained.
 */
package com.lorrorio.code.android.web.bridge;

import java.io.Serializable;

public class JsonSplashScreenOptions implements Serializable {
    private static final long serialVersionUID = -2767161456084619736L;

    public Integer vis; // visibility
    public String text;
    public Float progress;

    /**
     * The int argument is boxed into the Integer field, so this setter never stores null.
     */
    public JsonSplashScreenOptions setVis(final int vis) {
        this.vis = vis;
        return this;
    }

    public JsonSplashScreenOptions setText(final String t) {
        text = t;
        return this;
    }

    public JsonSplashScreenOptions setProgress(final Float progress) {
        this.progress = progress;
        return this;
    }
}
