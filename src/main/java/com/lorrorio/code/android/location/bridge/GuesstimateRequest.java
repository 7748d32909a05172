/*
 * Holds the fields of a guesstimate request decoded from JSON; every field is public and boxed, so
 * an absent value stays null.
 */
package com.lorrorio.code.android.location.bridge;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.json.JsonSpawn;

public class GuesstimateRequest
implements
    JsonSpawn {
    
    private static final long serialVersionUID = 289057076702024376L;
    
    public Long time;
    public String id;
    public String callback;
    public TrailPositionEstimate loc;
    public Integer period;
    public Integer delay;

    public GuesstimateRequest() {
        super();
    }

    /**
     * Accepts every instance, whatever its fields hold.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
