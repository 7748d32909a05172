/*
 * Holds an email or share request from the page; it is valid when any of its fields is set.
 */
package com.lorrorio.code.android.web.bridge;

import com.lorrorio.code.lib.json.JsonSpawn;

public class JsonEmail implements JsonSpawn {
    private static final long serialVersionUID = -695834621032059005L;

    public String subject, body, to;
    public Boolean sendNow;

    @Override
    public boolean isValid() {
        return subject != null || body != null || (to != null && to.length() > 0);
    }

    public boolean sendNow() {
        // {"sendNow":true} with no other fields is invalid, so this returns false.
        return sendNow != null && sendNow && isValid();
    }
}
