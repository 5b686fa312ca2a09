/*
 * Wraps an output stream and counts bytes written, including a partial count when a write is
 * interrupted.
 */
package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class MeteredOutputStream extends FilterOutputStream {

	private long _bytes_written = 0L;

	public MeteredOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		out.write(b);
		_bytes_written++;
	}

	@Override
	public synchronized void write(byte b[], int off, int len) throws IOException {
		try {
			out.write(b, off, len);
			_bytes_written += len;
		}
		catch (InterruptedIOException e) {
			// Counts only the bytes the interrupted write reported as transferred, then rethrows.
			_bytes_written += e.bytesTransferred;
			throw e;
		}
	}

	public synchronized long getBytesWritten() {
		return _bytes_written;
	}

}
