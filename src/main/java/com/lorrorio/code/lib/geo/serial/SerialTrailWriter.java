/*
 * Builds the base-32 trail string that SerialTrailReader parses by inserting each position's
 * fields at the front of the shared serial buffer, so the last position fed ends up first.
 * currentGeo32 links consecutive geohashes so that only changed suffixes are stored, and merge
 * interleaves new positions with a stored string by timestamp.
 */
package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.Iterator;

/**
 * Add one by one from ascending to descending position (first to last)
 * 
 * @see SerialTrailReader
 */
public class SerialTrailWriter extends SerialTimeWriter<TrailPositionEstimate> 
{
	protected String currentGeo32;
	
	public void prependPos(TrailPositionEstimate pos)
	{
		prependTimestamp(pos.getTimestamp());
		prependAccuracy(pos.getAccuracy().intValue());
		prependGeohash32(pos.getCoordinates().getGeohashBase32());
	}
	
	/**
	 * Keeps the part of to after its common prefix with from; e.g. from "u09tv" and to "u09wx"
	 * give "wx", which the reader splices over the last two characters of the previous hash.
	 */
	protected String diffGeo32(String from, String to)
	{
		int len = from.length();
		int i=0;
		for (; i < len &&  to.charAt(i)==from.charAt(i); i++);
		return to.substring(i);
	}

	protected void prependGeohash32(String geo32)
	{
		// The first geohash has no predecessor, so it is written whole.
		String diff = currentGeo32==null?geo32:diffGeo32(currentGeo32, geo32);
		serial.insert(0, diff+";");//encoding 32
		currentGeo32=geo32;
	}

	protected void prependAccuracy(int accu)
	{
		serial.insert(0, Integer.toString(accu,32)+";");//encoding 32 accu
	}

	public String serialize(TimeSortedSet<TrailPositionEstimate> trail) 
	{
		// Descending iteration with front insertion leaves the earliest position at the start of
		// the string.
		for (Iterator<TrailPositionEstimate> iter = trail.descendingIterator(); iter.hasNext();)
		{
			prependPos(iter.next());
		}
		return serial.toString();
	}

	@Override
	public String merge(Iterator<TrailPositionEstimate> newTrail, String stored)
	{
		SerialTrailReader reader = new SerialTrailReader(stored);
		
		TrailPositionEstimate newPos=null;
		
		long currentTime=0;
		int accu=0;
		String geo=null;
		boolean haveNew=false, haveStored=false;
		
		if (newTrail.hasNext()) 
		{ 
			newPos = newTrail.next(); 
			haveNew=true; 
		}
		
		if (reader.hasNext()) 
		{
			currentTime = reader.nextTimestamp();
			accu = reader.nextAccuracy();
			geo = reader.nextGeohash();
			haveStored=true; 
		}
		
		while (haveNew) 
		{			
			// A new position newer than the pending stored one is prepended first; on equal
			// timestamps the stored one goes first.
			if (!haveStored || newPos.getTimestamp() > currentTime)
			{
				prependPos(newPos);
				if (newTrail.hasNext()) 
					newPos = newTrail.next(); 
				else 
					haveNew=false;
				continue;
			}
			prependTimestamp(currentTime);
			prependAccuracy(accu);
			prependGeohash32(geo);
			
			if (reader.hasNext()) 
			{
				currentTime = reader.nextTimestamp();
				accu = reader.nextAccuracy();
				geo = reader.nextGeohash();
			}
			else 
				haveStored=false;
		}
		
		if (haveStored)
		{
			prependTimestamp(currentTime);
			prependAccuracy(accu);
			prependGeohash32(geo);
			
			// Unread stored text is kept as it is, in front, joined by ';'.
			if (!reader.remaining().isEmpty())
				return reader.remaining()+";"+serial;
		}
		
		return serial.toString();		
	}
}
