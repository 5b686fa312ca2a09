package com.dalvinia.net.io;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLSession;

/**
 * A collection of buffers with a logic for expansion and reuse.
 */
final class BufferCache
{
	/**
	 * One shared buffer, cleared on every call. A caller must not hold on to it across calls
	 * unless isolateInputBuffer() has detached it.
	 */
	public ByteBuffer getInputBuffer()
	{
		_input.clear();
		return _input;
	}//end getInputBuffer()


	/**
	 * Make the input buffer at least the given size, copying the data from source into the _input buffer.
	 * 
	 * @param source buffer whose data is copied
	 * @return _input
	 */
	public ByteBuffer expandInputBuffer(ByteBuffer source, int size)
	{
		// The source must be in write mode. A buffer cannot be put into itself, because
		// ByteBuffer.put() throws IllegalArgumentException, so a source that is _input always gets
		// a new buffer.
		if ( source == _input || size > _input.capacity() )
		{
			_input = ByteBuffer.allocate(size);
		}
		else
		{
			_input.clear();
		}
		source.flip();
		_input.put(source);
	
		return _input;
	}//end expandInputBuffer()


	/**
	 * Used in SSL... isolate the input buffer so that the given buffer can be retained by the caller.
	 * @param buffer the current input buffer
	 */
	public void isolateInputBuffer(ByteBuffer buffer, int size)
	{
		// Only the shared buffer is replaced, so the caller's buffer is never handed out again.
		if ( buffer == _input )
		{
			_input = ByteBuffer.allocate(size);
		}
	}//end isolateInputBuffer()


	/**
	 * Get the cleared _decrypted_input buffer, creating it at the session's application buffer size if needed.
	 *
	 * @return the _decrypted_input buffer
	 */
	public ByteBuffer getDecryptedInputBuffer(SSLSession session)
	{
		if ( _decrypted_input == null )
		{
			_decrypted_input = ByteBuffer.allocate(session.getApplicationBufferSize());
		}
		else
		{
			_decrypted_input.clear();
		}

		return _decrypted_input;
	}//end getDecryptedInputBuffer()


	/**
	 * Replace the _decrypted_input buffer with one of the given size.
	 */
	public void createDecryptedInputBuffer(int decrypted_buffer_size)
	{
		_decrypted_input = ByteBuffer.allocate(decrypted_buffer_size);
	}//end createDecryptedInputBuffer()
	

	private int estimateDecryptedInputBufferSize(SSLSession session)
	{
		// Example: an application size of 100, a packet size of 120 and an input of 600 give 100 *
		// (5 + 1) = 600.
		return session.getApplicationBufferSize() * (_input.capacity() / session.getPacketBufferSize() + 1);
	}//end estimateDecryptedInputBufferSize()


	/**
	 * Grow the _decrypted_input buffer.  This is called in response to a BUFFER_OVERFLOW result.
	 * 
	 * @param session
	 */
	void expandDecryptedInputSize(SSLSession session)
	{
		int size = estimateDecryptedInputBufferSize(session);
		
		if ( _decrypted_input != null )
		{
			int capacity = _decrypted_input.capacity();

			if ( size > capacity )
			{
				//OK to use, ingore the old ones, they're not big enough anyway.
			}
			else
			{
				// Example: capacity 1000 and limit 400 give room 600. An estimate of 500 gives
				// 1600; an estimate of 800 gives 800 + 1000 - 600 = 1200.
				int room = _decrypted_input.capacity() - _decrypted_input.limit();
				
				if ( size < room )
				{
					size = capacity + room;
				}
				else
				{
					size += capacity;
					if ( room != 0 )
					{
						size -= room;
					}
				}
			}
	
			//The new buffer must be larger than the old one.
			assert size > _decrypted_input.capacity();
		}

		_decrypted_input = ByteBuffer.allocate(size);
	}//end expandDecryptedInputSize()


	private ByteBuffer _input = ByteBuffer.allocate(DEFAULT_INPUT_SIZE);
	private ByteBuffer _decrypted_input;
	private final static int DEFAULT_INPUT_SIZE = 6*1024;
}//end class BufferCache
