package com.aldelix.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Similar to the MeteredOutputStream, but keeps track of
 * the amount of time which was used to write data.
 *
 */
public class TimedOutputStream extends MeteredOutputStream
{
	public TimedOutputStream( OutputStream out )
	{
		super( out );
	}
	
	public synchronized void write( int b ) throws java.io.IOException
	{
		long start = System.nanoTime();
		try
		{
			super.write( b );
		}
		finally
		{
			_time_consumed_ns += System.nanoTime() - start;
		}
	}
	
	public synchronized void write( byte[] buf, int offset, int length )
		throws IOException
	{
		long start = System.nanoTime();
		try
		{
			super.write( buf, offset, length );
		}
		finally
		{
			_time_consumed_ns += System.nanoTime() - start;
		}
	}
	
	
	/** Returns the amount of time used to write data, measured in
	 * the given unit.
	 */
	public synchronized long getTimeConsumed( TimeUnit unit )
	{
		return unit.convert( _time_consumed_ns, TimeUnit.NANOSECONDS );
	}
	
	/** Returns the exact amount of time used to write data in the given unit. */
	private synchronized double preciseTimeConsumed( TimeUnit unit )
	{
		return (double)_time_consumed_ns / unit.toNanos( 1 );
	}
	
	public synchronized double getAverageSpeed( TimeUnit unit )
	{
		return getBytesWritten() / preciseTimeConsumed( unit );
	}

	/**
	 * Estimates how long it will take to write the specified number of bytes
	 * based on the average performance of the stream for the data which has
	 * already been written. Note that this may be inaccurate if the stream
	 * has not yet written much data because the initial write might be
	 * slower or faster than the average write time for this stream.
	 * 
	 * @param bytes The number of bytes which must be written.
	 * @param unit  The unit for the resulting time.
	 */
	public synchronized double estimateTimeRequiredToWrite( int bytes, TimeUnit unit )
	{
		return preciseTimeConsumed( unit ) / getBytesWritten() * bytes;
	}
	
	
	private long _time_consumed_ns = 0L;
}
