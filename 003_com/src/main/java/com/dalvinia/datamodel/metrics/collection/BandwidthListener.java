/*
 * Counts bytes received and written into two AtomicLong counters supplied by its owner. It then
 * repeats each addition on every listener down its child chain, so one transfer is counted by a
 * parent and all linked children.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.RawDataTransferListener;

import java.util.concurrent.atomic.AtomicLong;

public final class BandwidthListener implements RawDataTransferListener
{
	BandwidthListener( AtomicLong bytes_received, AtomicLong bytes_sent )
	{
		// The non-short-circuit | still rejects the call when either counter is null.
		if ( bytes_received == null | bytes_sent == null )
			throw new NullPointerException();
		_bytes_received = bytes_received;
		_bytes_sent = bytes_sent;
	}
	
	@Override public void bytesReceived( IOChannelHandler channel, long bytes )
	{
		BandwidthListener link = this;
		// This listener always counts first, then each child in turn until the chain ends.
		do
		{
			link._bytes_received.addAndGet( bytes );
			link = link._child;
		}
		while ( link != null );
	}

	@Override public void bytesWritten( IOChannelHandler channel, long bytes )
	{
		BandwidthListener link = this;
		do
		{
			link._bytes_sent.addAndGet( bytes );
			link = link._child;
		}
		while ( link != null );
	}

	void setChild( BandwidthListener child )
	{
		_child = child;
	}
	
	/**
	 * Volatile so a child linked on one thread is seen by I/O threads walking the chain without a
	 * lock.
	 */
	private volatile BandwidthListener _child = null;
	private final AtomicLong _bytes_received;
	private final AtomicLong _bytes_sent;
}
