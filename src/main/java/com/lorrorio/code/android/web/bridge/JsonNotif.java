/*
 * Holds a notification sent from the page, with an optional delay; it needs a non-empty id and
 * description to be valid.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

public class JsonNotif implements Jsonifiable, JsonSpawn {

    private static final long serialVersionUID = -6779082724192027248L;

    public String id;
    public String desc;
    public Float delay;

    public JsonNotif() {
    }

    public JsonNotif(final String id, final String desc, final Float delay) {
        this.id = id;
        this.desc = desc;
        this.delay = delay;
    }

    @Override
    public String getTemplateName() {
        return "JoulNotif";
    }

    @Override
    public boolean isValid() {
        // Both fields must be non-empty: an id of "" fails even with a description, and a missing
        // delay does not matter.
        return id != null && id.length() > 0 && desc != null && desc.length() > 0;
    }
}
