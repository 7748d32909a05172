/*
 * Carries a camera request parsed from the page's JSON, which the bridge forwards to the activity;
 * it counts as valid when an image or video part is present.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.lib.json.JsonSpawn;

public class CameraParams implements JsonSpawn {
    private static final long serialVersionUID = -6100344599826449881L;
    
    public String error;
    public String success;
    public ImageParams image;
    public VideoParams video;

    @Override
    public boolean isValid() {
        return image != null || video != null;
    }

}
