package com.lorrorio.code.lib.base;

/**
 * Interface for all data with an indication of time occurrence.
 * 
 */
public interface TimestampedData
{
	/**
	 * @return timestamp representing of the data
	 */
	public long getTimestamp();
}
