/*
 * Wraps an input stream and counts the bytes consumed through read and skip. mark/reset keep the
 * count in step with the underlying stream's position.
 */
package com.aldelix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MeteredInputStream extends FilterInputStream {

	private long _bytes_read = 0;
	private long _mark = -1;

	public MeteredInputStream(InputStream in) {
		super(in);
	}

	@Override
	public synchronized int read() throws IOException {
		final int bytes = in.read();
		// A return of -1 at end of stream adds nothing to the count.
		if (bytes >= 0) {
			_bytes_read++;
		}
		return bytes;
	}

	@Override
	public synchronized int read(byte b[], int off, int len) throws IOException {
		final int bytes = in.read(b, off, len);
		if (bytes > 0) {
			_bytes_read += bytes;
		}
		return bytes;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long bytes = in.skip(n);
		if (bytes > 0) {
			_bytes_read += bytes;
		}
		return bytes;
	}

	public synchronized long getBytesRead() {
		return _bytes_read;
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		// If mark is called after 100 bytes and 40 more are read before reset, the count goes back
		// from 140 to 100.
		_mark = _bytes_read;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (_mark == -1) {
			throw new IOException("Mark not set");
		}
		in.reset();
		_bytes_read = _mark;
	}

}
