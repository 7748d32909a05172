/*
 * Holds a captured view's file path and its base64 data, named "snapshot" through its template
 * name.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.lib.json.Jsonifiable;

public class JsonSnapshot implements Jsonifiable {
    private static final long serialVersionUID = 650586208838345966L;

    public String path;
    public String base64;

    @Override
    public String getTemplateName() {
        return "snapshot";
    }

}
