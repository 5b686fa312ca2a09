package com.dalvinia.net.io;

import com.aldelix.util.ArrayUtils;

/**
 * Passes each byte count on to every listener, in array order.
 */
public class CombinedRawDataTransferListener implements RawDataTransferListener
{
	/**
	 * @throws NullPointerException if any listener is null
	 */
	public CombinedRawDataTransferListener(RawDataTransferListener... listeners)
	{
		int null_idx = ArrayUtils.indexOf(listeners, null);
		// An empty array is allowed; calls then do nothing.
		if ( null_idx >= 0 )
		{
			throw new NullPointerException("null listener at index " + null_idx);
		}
		
		// The varargs array is stored as given.
		_listeners = listeners;
	}//end constructor()


	/**
	 * 
	 * @param handler {@link BaseChannelHandler} that read the data from the stream
	 * @param size number of bytes read
	 */
	@Override
	public void bytesReceived(IOChannelHandler handler, long size)
	{
		// An exception from one listener stops the loop, so the listeners after it are not told.
		for (RawDataTransferListener listener : _listeners)
		{
			listener.bytesReceived(handler, size);
		}
	}//end bytesReceived()


	/**
	 * Called after IO has written a chunk of bytes to the stream.
	 * 
	 * @param handler {@link BaseChannelHandler} writing the chunk
	 * @param size size of the chunk written
	 */
	@Override
	public void bytesWritten(IOChannelHandler handler, long size)
	{
		for (RawDataTransferListener listener : _listeners)
		{
			listener.bytesWritten(handler, size);
		}
	}//end bytesWritten()


	/**
	 * Add another data listener.
	 * @throws NullPointerException if {@code listener} is null
	 */
	public void addListener(RawDataTransferListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("listener");
		}

		_listeners = (RawDataTransferListener[]) ArrayUtils.addTo(_listeners, listener);
	}//end addListener()


	/**
	 * Remove a data listener.
	 */
	public void remove(RawDataTransferListener listener)
	{
		_listeners = (RawDataTransferListener[]) ArrayUtils.removeFrom(_listeners, listener);
	}//end remove()


	private RawDataTransferListener[] _listeners;
}//end class CombinedRawDataTransferListener
