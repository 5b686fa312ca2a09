package com.dalvinia.net.http;

import java.io.Serializable;

/** Performance metrics for a transaction.
*/

public class HttpTransactionMetrics
	implements Serializable, Cloneable
{

	/** Returns the total size of the request plus response.
	*/

	public long getSize()
		{ return _req_bytes + _res_bytes; }

	public long getResponseSize()
		{ return _res_bytes; }

	public long getRequestSize()
		{ return _req_bytes; }

	/** Sets the size of the request (in bytes).
	 * Adjusts the current transaction size.
	*/

	public void setRequestSize( long bytes )
	{
		// getSize() sums both sizes on each call, so no separate total is kept.
		_req_bytes = bytes;
	}

	public void setResponseSize( long bytes )
	{
		_res_bytes = bytes;
	}


	/** Returns the total duration of the transaction.
	*/

	public long getDuration()
		{ return _res_duration + _res_time_to_first_byte + _req_duration + _connection_duration; }

	/**
	 * The connection duration is one of the four parts added by getDuration().
	 */
	public void setConnectionDuration( long duration )
	{
		_connection_duration = duration;
	}

	public long getConnectionDuration()
		{ return _connection_duration; }

	public void setRequestDuration( long duration )
	{
		_req_duration = duration;
	}

	public long getRequestDuration() { return _req_duration; }

	public void setResponseDuration( long duration )
	{
		_res_duration = duration;
	}

	public long getResponseDuration() { return _res_duration; }

	/** Sets the time until the first byte of the response arrives.
	*/

	public void setTimeToFirstByte( long time )
	{
		_res_time_to_first_byte = time;
	}

	public long getTimeToFirstByte() { return _res_time_to_first_byte; }

	/** Returns the approximate number of bytes in the first packet
	 * transmitted from the server: the response size, capped at
	 * a fixed packet payload size.
	*/

	public int getSizeOfFirstResponsePacket()
	{
		// A narrowing cast that comes out negative is treated as Integer.MAX_VALUE so it still
		// caps at the packet size. For example, 3000 gives 1456 and 500 gives 500.
		int size = (int)_res_bytes;
		if ( size < 0 )
			size = Integer.MAX_VALUE;

		return Math.min(size,NETWORK_MTU_BYTES); // if the size is greater than the packet size, peg it to this value.
	}

	@Override
	public HttpTransactionMetrics clone()
	{
		// A shallow copy is enough because every field is a primitive.
		try { return (HttpTransactionMetrics)super.clone(); }
		catch ( CloneNotSupportedException cnse ) { throw new RuntimeException(cnse); }
	}

	private long _req_duration;
	private long _req_bytes;
	private long _res_time_to_first_byte;
	private long _res_duration, _res_bytes;
	private long _connection_duration;
	@Deprecated
	private long _delay_time;

	private static final int NETWORK_MTU_BYTES = 1456;

	private static final long serialVersionUID = 4067454823563289751L;
}
