/*
 * Describes one timestamped event on a trail: a numeric type code, an optional meta string and an
 * optional position estimate. The int constants are the known type codes, and isPublicTransitEvent
 * treats every code from 100 to 199 as a public transit event. Equality and hashing cover all four
 * fields, and toString turns the code into a readable label followed by the date, the position and
 * the meta.
 */
package com.lorrorio.code.lib.geo.model.trail;

import com.lorrorio.code.lib.base.TimestampedData;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

import java.util.Date;

public class TrailEvent implements TimestampedData, Jsonifiable, JsonSpawn {

    /**
     * Single-digit codes sit beside the three-digit ones; LOGS, NETWORK, CRASH and LOW_BATT each
     * have related codes in the 3xx range.
     */
    public static final int UNKNOWN = 0;
    public static final int LOGS = 1;
    public static final int LOGS_INFO = 309;
    public static final int LOGS_WARNING = 310;
    public static final int LOGS_SEVERE = 311;
    public static final int LOGS_CRASH = 312;
    public static final int NETWORK = 3;
    public static final int NETWORK_DOWN = 306;
    public static final int NETWORK_UP = 307;
    public static final int NETWORK_FAIL = 308;
    public static final int APPLICATION_CREATE_AFTER_CRASH = 302;
    public static final int APPLICATION_CREATE_NORMAL = 301;
    public static final int ACTIVITY_DESTROY_WITHOUT_PROPER_FINISH = 304;
    public static final int ACTIVITY_PROPER_FINISH = 303;
    public static final int CRASH = 5;
    public static final int LOW_BATT = 4;
    public static final int LOW_BATT_REACHED = 305;

    // To mission
    public static final int START_MISSION_USER_GENERATED = 101;
    /**
     * Every code in this block, 101 to 107, divides by 100 to 1, so isPublicTransitEvent is true
     * for it.
     */
    public static final int START_MISSION_AUTO_GENERATED = 102;
    public static final int STOP_MISSION_USER_GENERATED = 104;
    public static final int STOP_MISSION_AUTO_GENERATED = 105;
    public static final int STATION_OR_STOP_USER_GENERATED = 106;
    public static final int STATION_OR_STOP_AUTO_GENERATED = 107;

    // To geotrack
    public static final int START_GEOTRACK_USER_GENERATED = 201;
    public static final int START_GEOTRACK_AUTO_GENERATED = 202;
    /**
     * DEVIATION_AUTO_GENERATED (109) and DEVIATION_USER_GENERATED (108) are in the 1xx group and
     * count as public transit events, while the 2xx codes in this block do not.
     */
    public static final int DEVIATION_AUTO_GENERATED = 109;
    public static final int DEVIATION_USER_GENERATED = 108;
    public static final int DEVIATION_FROM_MODEL_SHAPE = 205;
    public static final int STOP_GEOTRACK_USER_GENERATED = 204;
    public static final int STOP_GEOTRACK_AUTO_GENERATED = 214;
    private static final long serialVersionUID = -3639006409630080030L;

    /**
     * t and type are boxed so an unset event can be detected: isValid requires both, and
     * getTimestamp, getType and toString unbox them, throwing NullPointerException when they are
     * null.
     */
    protected Long t;
    protected Integer type;
    protected String meta;
    protected TrailPositionEstimate pos;

    /**
     * Leaves every field null, so the event is invalid until a subclass or other code in the
     * package sets t and type.
     */
    protected TrailEvent() {
    }

    public TrailEvent(long timestamp, int type, String meta, TrailPositionEstimate pos) {
        this.t = timestamp;
        this.type = type;
        this.meta = meta;
        this.pos = pos;
    }

    /**
     * May be null: the constructor stores the given position as is, and toString leaves out the "
     * at " part when it is null.
     */
    public TrailPositionEstimate getPos() {
        return pos;
    }

    /*
     * Jsonifiable
     *
     */

    @Override
    public boolean isValid() {
        return t != null && type != null;
    }

    @Override
    public String getTemplateName() {
        return "TrailEvent";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Exact class comparison means TrailEvent.equals never matches an object of another class,
        // even a subclass with identical fields.
        if (getClass() != o.getClass())
            return false;
        TrailEvent other = (TrailEvent) o;
        // Each field is compared null-safely: two nulls match, a null and a non-null do not.
        if (meta == null) {
            if (other.meta != null)
                return false;
        } else if (!meta.equals(other.meta))
            return false;
        if (pos == null) {
            if (other.pos != null)
                return false;
        } else if (!pos.equals(other.pos))
            return false;
        if (t == null) {
            if (other.t != null)
                return false;
        } else if (!t.equals(other.t))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the 31 multiplier, so equal events always
        // hash alike; a null field adds 0.
        int result = 1;
        result = 31 * result + (meta == null ? 0 : meta.hashCode());
        result = 31 * result + (pos == null ? 0 : pos.hashCode());
        result = 31 * result + (t == null ? 0 : t.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    @Override
    public long getTimestamp() {
        return t;
    }

    /*
     * Event
     *
     */

    public int getType() {
        return type;
    }

    public String getMeta() {
        return meta;
    }

    public boolean isPublicTransitEvent() {
        // Integer division keeps the hundreds: 104 / 100 is 1, so true; 205 / 100 is 2 and 5 / 100
        // is 0, so false.
        return type / 100 == 1;
    }

    @Override
    public String toString() {

        String summary;
        // A code with no case, such as 2 or 206, falls to default and reads like UNKNOWN; CRASH
        // and LOGS_CRASH also share one label.
        switch (type) {

            case UNKNOWN:
                summary = "event unknown";
                break;
            case LOW_BATT:
                summary = "event low batt";
                break;
            case LOW_BATT_REACHED:
                summary = "event low batt reached";
                break;
            case NETWORK:
                summary = "event network";
                break;
            case NETWORK_DOWN:
                summary = "event network down";
                break;
            case NETWORK_FAIL:
                summary = "event network fail";
                break;
            case NETWORK_UP:
                summary = "event network up";
                break;
            case LOGS:
                summary = "event log";
                break;
            case CRASH:
                summary = "event crash";
                break;
            case LOGS_CRASH:
                summary = "event crash";
                break;
            case LOGS_INFO:
                summary = "event info";
                break;
            case LOGS_SEVERE:
                summary = "event severe";
                break;
            case LOGS_WARNING:
                summary = "event warning";
                break;
            case START_MISSION_USER_GENERATED:
                summary = "event start mission user generated";
                break;
            case START_MISSION_AUTO_GENERATED:
                summary = "event start mission auto generated";
                break;
            case STOP_MISSION_USER_GENERATED:
                summary = "event stop mission  user generated";
                break;
            case STOP_MISSION_AUTO_GENERATED:
                summary = "event stop mission auto generated";
                break;
            case STATION_OR_STOP_USER_GENERATED:
                summary = "event station or stop user generated";
                break;
            case STATION_OR_STOP_AUTO_GENERATED:
                summary = "event station or stop auto generated";
                break;
            case START_GEOTRACK_USER_GENERATED:
                summary = "event start tracking user generated";
                break;
            case START_GEOTRACK_AUTO_GENERATED:
                summary = "event start tracking auto generated";
                break;
            case STOP_GEOTRACK_AUTO_GENERATED:
                summary = "event stop tracking auto generated";
                break;
            case DEVIATION_FROM_MODEL_SHAPE:
                summary = "event deviation from shape";
                break;
            case STOP_GEOTRACK_USER_GENERATED:
                summary = "event stop tracking user generated";
                break;
            case DEVIATION_AUTO_GENERATED:
                summary = "event deviation auto generated";
                break;
            case DEVIATION_USER_GENERATED:
                summary = "event deviation user generated";
                break;
            case APPLICATION_CREATE_NORMAL:
                summary = "event boot normal";
                break;
            case APPLICATION_CREATE_AFTER_CRASH:
                summary = "event boot after crash";
                break;
            case ACTIVITY_DESTROY_WITHOUT_PROPER_FINISH:
                summary = "event quitting without proper finish";
                break;
            case ACTIVITY_PROPER_FINISH:
                summary = "event quitting properly";
                break;
            default:
                summary = "event unknown";
                break;
        }

        // new Date reads t as milliseconds since the epoch; e.g. type 307 gives "event network
        // up:" and the date, then " at " and the position only if set, then " - " and meta only if
        // set.
        return summary + ":" + new Date(t) + (pos == null ? "" : " at " + pos) + (meta != null ? " - " + meta : "");
    }

}
