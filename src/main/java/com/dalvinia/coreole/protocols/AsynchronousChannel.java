package com.dalvinia.coreole.protocols;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.com.BinaryBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Hands bytes from writer threads straight into the BinaryBuffer a reader supplies. A write blocks
 * until readers have taken all of its bytes, or until the channel is closed or interrupted.
 */
public class AsynchronousChannel extends OutputStream implements InputChannel
{
	/**
	 * Create a channel for a protocol running in Asynchronous mode.
	 *
	 * @param grfBindf bind flags obtained when the protocol was started. Must include
	 *                 BINDF_ASYNCHRONOUS or else an <code>IllegalStateException</code> will be thrown.
	 * @param listener to notify of data reporting by <code>write(...)</code> methods.
	 */
	public AsynchronousChannel( int grfBindf, AsyncDataListener listener )
	{
		// Must be set before testBindFlag(), which reads it.
		_grfBindf = grfBindf;
		if ( !testBindFlag( BINDF_ASYNCHRONOUS ) )
		{
			throw new IllegalStateException( "Protocol must be in Asynchronous mode" );
		}
		_listener = listener;
	}

	protected boolean testBindFlag( int grfTest )
	{
		// True only when every bit of grfTest is set.
		return (_grfBindf & grfTest) == grfTest;
	}

	/* first method implemented is write( byte[], int offset, int length ); default write( byte[] ) calls out to it */
	@Override
	public void write( int i ) throws IOException
	{
		write( new byte[]{(byte)i} );
	}

	private boolean isReadWaiting() throws IOException
	{
		// Throwing once closed lets a writer blocked below wake from close() with an IOException
		// instead of waiting forever.
		if ( _closed )
		{
			throw new IOException( "Stream closed" );
		}
		return _buffer != null && _buffer.available() != 0;
	}

	private synchronized void writeToBuffer( byte[] data, int offset, int len ) throws IOException
	{
		int write_count = 0;
		if ( _listener != null )
		{
			// The listener hears before any byte is copied, with a running total that includes
			// this block. For example, 100 bytes written earlier plus len 50 reports (50, 150).
			_listener.dataBlockReady( len, _total_bytes_written + len );
		}
		_write_waiting = true;
		try
		{
			while ( write_count < len )
			{
				while ( !isReadWaiting() )
				{
					try
					{
						wait();
					}
					catch ( InterruptedException e )
					{
						InterruptedIOException io = new InterruptedIOException( e.getMessage() );
						io.initCause( e );
						io.bytesTransferred = write_count;
						throw io;
					}
				}
				int read_length = _buffer.available();
				// A negative capacity is treated as unlimited, then capped to what remains of this
				// write.
				if ( read_length < 0 )
				{
					read_length = Integer.MAX_VALUE;
				}
				read_length = Math.min( read_length, len - write_count );

				_buffer.append( data, offset + write_count, read_length );
				write_count += read_length;
				notify();
			}
		}
		finally
		{
			_write_waiting = false;
			// Counts only bytes actually copied, including on interrupt or close.
			_total_bytes_written += write_count;
		}
	}

	@Override
	public void write( byte[] data, int offset, int len ) throws IOException
	{
		/* parameter checking safe to perform outside of synchronization */
		if ( offset < 0 || len < 0 || offset + len > data.length )
		{
			throw new IndexOutOfBoundsException();
		}

		// writeToBuffer() releases this object's monitor inside wait(). This outer lock keeps a
		// second writer from interleaving its bytes meanwhile.
		synchronized ( _write_lock )
		{
			writeToBuffer( data, offset, len );
		}
	}

	private synchronized int readIntoBuffer( BinaryBuffer b ) throws IOException
	{
		if ( _closed )
		{
			return S_FALSE;
		}
		// With BINDF_ASYNC_STORAGE the reader gets E_PENDING instead of blocking when no writer is
		// waiting.
		if ( !_write_waiting && testBindFlag( BINDF_ASYNC_STORAGE ) )
		{
			return E_PENDING;
		}
		assert _buffer == null;
		_buffer = b;
		try
		{
			notify(); /* in case writer is waiting for consumer */
			while ( b.available() != 0 && !_closed )
			{
				wait();
				// Returns a partly filled buffer once the current writer has finished its block.
				if ( !_write_waiting )
				{
					break;
				}
			}
		}
		catch ( InterruptedException e )
		{
			InterruptedIOException io = new InterruptedIOException( e.getMessage() );
			io.bytesTransferred = b.getBytesTransferred();
			io.initCause( e );
			throw io;
		}
		finally
		{
			// Cleared so a later writer waits for the next read rather than filling a stale
			// buffer.
			_buffer = null;
		}
		return _closed ? InputChannel.S_FALSE : InputChannel.S_OK;
	}

	/* read() calls are serialized on the read lock */
	@Override
	public int read( BinaryBuffer b ) throws IOException
	{
		b.set( ByteArrayUtils.EMPTY_DATA ); // start with an empty buffer
		synchronized ( _read_lock )
		{
			return readIntoBuffer( b );
		}
	}

	@Override
	public synchronized void close() throws IOException
	{
		_closed = true;
		// Both a reader and a writer may be waiting, so all of them are woken.
		notifyAll();  // notify any waiting writers/readers that close occurred (BaseProtocol.Abort, etc.)
		if ( _listener != null )
		{
			_listener.dataStreamClosed( _total_bytes_written );
		}
	}

	private BinaryBuffer _buffer = null;
	private final int _grfBindf;
	private final Object _read_lock = new Object();
	private final Object _write_lock = new Object();
	private boolean _write_waiting = false;
	private long _total_bytes_written = 0;
	private boolean _closed = false;
	private final AsyncDataListener _listener;
}
