/*
 * Lists contact URIs to look up, with the names of the callbacks for the result; it is valid only
 * when a success callback name is given.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.lib.json.JsonSpawn;

public class JsonContactRequest implements JsonSpawn {
    private static final long serialVersionUID = -1909291398254675215L;
    public String[] uris;
    public String success;
    public String error;

    @Override
    public boolean isValid() {
        return success != null;
    }
}
