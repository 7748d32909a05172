package com.lorrorio.code.lib.geo;

import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.Jsonifiable;

import java.io.Serializable;

public class SimpleLatLng implements GeoPlottable, Serializable, Jsonifiable, JsonSpawn
{
	private static final long serialVersionUID = 413307657401427105L;

	/**
	 * Degrees; no range check except in makeWithChecks and isValid.
	 */
	protected float latitude, longitude;

    public SimpleLatLng()
    {
    }

    public SimpleLatLng(float lat, float lng)
    {
        latitude = lat;
        longitude = lng;
    }

    public SimpleLatLng(GeoPlottable simpleLatLng)
    {
        this.latitude = simpleLatLng.getLatitude();
        this.longitude = simpleLatLng.getLongitude();
    }

	/**
	 * The point is built before the check so the error message can show it.
	 */
	public static SimpleLatLng makeWithChecks(float lat, float lng)
	{
		SimpleLatLng point = new SimpleLatLng(lat, lng);

		if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
		{
			throw new IllegalArgumentException("The supplied coordinates " +
					point + " are out of range.");
		}

		return point;
	}

	public float getLatitude()
    {
        return latitude;
    }

    public float getLongitude()
    {
        return longitude;
    }

    public SimpleLatLng setLatitude(float lat)
    {
        this.latitude = lat;
        return this;
    }

    public SimpleLatLng setLongitude(float lng)
    {
        this.longitude = lng;
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("(" + latitude + "," + longitude + ")");
    }

    /**
     * Returns true if the argument is a GeoPlottable of same lat and lng.
     * @param other Object to compare.
     * @return see above
     */
    public boolean equals(Object other)
    {
        // Any GeoPlottable with equal coordinates matches, whatever its class.
        if (other instanceof GeoPlottable)
        {
            GeoPlottable otherSimpleLatLng = (GeoPlottable)other;

            return (latitude == otherSimpleLatLng.getLatitude()
                    && longitude == otherSimpleLatLng.getLongitude());
        }

        return false;
    }

    /**
     * Combines the bit patterns of latitude and longitude.
     * @return see above
     */
    public int hashCode()
    {
        int latBits = Float.floatToIntBits(latitude);
        int lngBits = Float.floatToIntBits(longitude);
        return (1302 + (latBits ^ latBits >>> 16)) * 31 + (lngBits >>> 16 ^ lngBits);
    }

    @Override
    public SimpleLatLng clone()
    {
        // Never throws, so callers of this type need no CloneNotSupportedException handling.
        return new SimpleLatLng(latitude, longitude);
    }

	@Override
	public String getTemplateName()
	{
		return "SimpleLatLng";
	}

	@Override
	public boolean isValid()
	{
		return !(Math.abs(latitude) > 90 || Math.abs(longitude) > 180);
	}

    /**
     * Only meaningful on locations that track it.
     * @return null by default
     */
    @Override
    public Float getAccuracy()
    {
        return null;
    }

    /**
     * Only meaningful on locations that track it.
     * @return null by default
     */
    @Override
    public Float getHeading()
    {
        return null;
    }

    /**
     * Only meaningful on locations that track it.
     * @return null by default
     */
    @Override
    public Float getSpeed()
    {
        return null;
    }

    @Override
    public boolean hasLatLng()
    {
        return true;
    }

    @Override
    public SimpleLatLng setAccuracy(Float accuracy)
    {
        return this;
    }

    @Override
    public GeoPlottable setHeading(Float heading)
    {
        return this;
    }

    @Override
    public GeoPlottable setSpeed(Float kmhrsSpeed)
    {
        return this;
    }
}
