/*
 * Hands out a fixed byte array over successive reads, keeping a cursor so each read continues
 * where the last one stopped.
 */
package com.dalvinia.coreole.protocols;

import com.dalvinia.com.BinaryBuffer;

public class BufferedChannel implements InputChannel {

	@Override
	public synchronized int read(BinaryBuffer buffer) {
		int buffer_size = buffer.available();
		// A negative available count means the buffer has no limit.
		if (buffer_size < 0) {
			buffer_size = Integer.MAX_VALUE;
		}
		// For example, with length 10, 4 bytes already sent and 3 available, 3 bytes go, the
		// cursor becomes 7 and read returns 0.
		int xfer_size = Math.min(buffer_size, _content_length - _bytes_transferred);
		buffer.set(_content, _bytes_transferred, xfer_size);
		_bytes_transferred += xfer_size;
		// 1 once all of the content has been transferred, 0 otherwise
		return (_bytes_transferred == _content_length ? 1 : 0);
	}

	@Override
	public void close() {
	}
	
	BufferedChannel(byte[] content) {
		this(content, content.length);
	}

	BufferedChannel(byte[] content, int content_length) {
		// content_length may be less than the array length, but never more.
		if (content.length < content_length) {
			throw new ArrayIndexOutOfBoundsException(content.length + " < " + content_length);
		}
		_content = content;
		_content_length = content_length;
	}
	
	private final byte[] _content;
	private final int _content_length;

	private int _bytes_transferred = 0;
}
