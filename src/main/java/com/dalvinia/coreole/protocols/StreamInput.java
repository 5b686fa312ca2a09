package com.dalvinia.coreole.protocols;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.com.BinaryBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Class that copies from an InputStream into a BinaryBuffer.
 */
public class StreamInput implements InputChannel {
	
	/**
	 * @param in the InputStream to read.
	 * @exception NullPointerException if <code>in</code> is <code>null</code>.
	 */
	public StreamInput(InputStream in) {
		if (in == null) {
			throw new NullPointerException("in");
		}
		_input = in;
	}
	
	/**
	 * Writes data to the specified buffer until no more data is available or
	 * until the buffer's read limit is reached, whichever occurs first.
	 * 
	 * @param buf the buffer to read into.
	 * @see com.dalvinia.coreole.protocols.InputChannel#read(com.dalvinia.com.BinaryBuffer)
	 */
	@Override
	public int read(BinaryBuffer buf) throws IOException {
		
		// clear the result containers
		buf.set(ByteArrayUtils.EMPTY_DATA);
		
		// Locks on the stream so concurrent reads cannot interleave in _xfer_buffer or in the
		// stream.
		synchronized(_input) {
			int req_size; // number of bytes to request from the stream.
			int bytes_read; // the number of bytes read by the last call.
			
			// A buffer with no room on entry returns 0 without touching the stream.
			while((req_size = buf.available()) != 0) {
				// Each request is capped at the 1024-byte transfer buffer, even when the buffer
				// has room for more.
				if (req_size < 0 || req_size > _xfer_buffer.length) {
					// We're unbounded: read as many bytes as possible
					// at a time.
					req_size = _xfer_buffer.length;
				}
				
				try {
					bytes_read = _input.read(_xfer_buffer, 0, req_size);
				} catch (InterruptedIOException e) {
					// Bytes read before the interruption are kept in buf before rethrowing, so
					// they are not lost.
					transferData(buf, e.bytesTransferred);
					// encapsulate the information about where the transfer
					// was interrupted in the thrown I/O exception
					e.bytesTransferred = buf.getBytesTransferred();
					throw e;
				}
				
				// Returns 1 even when this call already appended data to buf.
				if (bytes_read < 0) {
					// the end of the stream was encountered.
					return 1;
				}
				if (bytes_read == 0) {
					// If you call read on InputStream with a buffer with 0 remaining bytes
					// free, it returns 0.
					return -2147483638; // E_PENDING
				}
				
				transferData(buf, bytes_read);
				
			}
		}
		// 0 means buf is full and the stream may still hold data.
		return 0;
	}
	
	/**
	 * Includes the data from the transfer buffer in the specified BinaryBuffer
	 * and the internal bytes-read count on this channel.
	 */
	private void transferData(BinaryBuffer buf, int bytes_read) {
		buf.append(_xfer_buffer, bytes_read);
		_total_bytes_read += bytes_read;
	}
	
	/**
	 * @see com.dalvinia.coreole.protocols.InputChannel#close()
	 */
	@Override
	public void close() throws IOException {
		// Closes the wrapped stream itself, not just this channel.
		_input.close();
	}

	// The input stream that we're reading data from.
	private final InputStream _input;
	
	// Buffer used to copy data into the BinaryBuffer passed to read().
	private final byte[] _xfer_buffer = new byte[ 1024 ];
	
	// The total number of bytes we've read from _input.
	private long _total_bytes_read = 0;

}
