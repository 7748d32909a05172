package com.lorrorio.code.lib.geo.serial;

import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.Iterator;

/**
 * Read trail as it is stored, from last to first.
 * 
 * format = (point)+
 * point  = timestamp accuracy geohash
 * field  = value ;
 * 
 * each field is a base 32 encoded value ended by a ';'.
 * 
 * The first timestamp is absolute, the following ones are differences to subtract.
 * Each geohash only stores the suffix that differs from the previous one.
 */
public class SerialTrailReader extends SerialTimeWhateverReader<Integer> implements Iterable<TrailPositionEstimate>
{	
	/**
	 * Last geohash decoded; each new geohash token is applied to it.
	 */
	protected String geo32;

	public SerialTrailReader(String serial) 
	{
		super(serial);
	}
	
	@Override
	protected void step() 
	{
		if (!stepNoParsing())
			return;
		// The first token is an absolute timestamp; after it, tokens cycle through timestamp,
		// accuracy and geohash.
		if (what==null)
		{
			what=Token.TIMESTAMP;
			timestamp = Long.valueOf(next, 32);//32 encoding
		}
		else switch (what)
		{
			case TIMESTAMP:
				what=Token.WHATEVER;
				value = Integer.valueOf(next, 32);//32 accuracy encoding
				break;
			case WHATEVER:
				what=Token.GEOHASH;
				// The token replaces as many trailing characters as it holds, so every geohash
				// keeps the first one's length: "u09tvw" then "qx" gives "u09tqx".
				if (geo32!=null)
					geo32=geo32.substring(0,geo32.length()-next.length())+next;
				else geo32=next;
				break;
			case GEOHASH:
				what=Token.TIMESTAMP;
				// Later timestamps are differences subtracted from the previous one.
				timestamp-=Long.valueOf(next, 32);// 32 encoding, minus for calc diff time
				break;
			default:
				break;
		}
	}

	@Override
	public Integer deserialize(String next) 
	{
		return Integer.valueOf(next, 32);
	}

	/**
	 * @return accuracy
	 */
	public int nextAccuracy()
	{
		return nextWhateverValue();
	}
	
	public String nextGeohash() 
	{
		// Fields must be read in the order timestamp, accuracy, geohash; reading out of turn
		// throws.
		if (what != Token.GEOHASH) 
			throw new RuntimeException(what+" is not geohash");
		next();
		return geo32;
	}

	public TimeSortedSet<TrailPositionEstimate> parse()
	{
		TimeSortedSet<TrailPositionEstimate> out = new TimeSortedSet<TrailPositionEstimate>();
		
		while (hasNext()) 
		{
			long timestamp=nextTimestamp();
			int accu=nextAccuracy();
			String geo=nextGeohash();
			// Positions arrive last to first, so addFirst puts each one in front.
			out.addFirst(new TrailPositionEstimate(geo, (float) accu, timestamp).decompress());
		}
		return out;
	}
	
	/**
	 * Works on the reader's own cursor, so parse() and every iterator consume one shared stream.
	 */
	public class ReverseIterator implements Iterator<TrailPositionEstimate>
	{
		@Override
		public boolean hasNext()
		{
			return SerialTrailReader.this.hasNext();
		}

		@Override
		public TrailPositionEstimate next()
		{
			long timestamp=nextTimestamp();
			int accu=nextAccuracy();
			String geo=nextGeohash();
			return new TrailPositionEstimate(geo, (float) accu, timestamp).decompress();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Descending order of position (not ascending by filo effect)
	 */
	@Override
	public Iterator<TrailPositionEstimate> iterator()
	{
		return new ReverseIterator();
	}
}
