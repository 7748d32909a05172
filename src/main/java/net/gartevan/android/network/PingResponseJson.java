package net.gartevan.android.network;

import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.JsonSpawn;

public class PingResponseJson implements JsonSpawn {

    // noms fixes par les cles JSON de la reponse
    public long d;
    public long t;

    /**
     * Valid only when t is non-zero; 0, the field's default, is rejected.
     */
    @Override
    public boolean isValid() throws InvalidJsonException {
        return t != 0;
    }

}
