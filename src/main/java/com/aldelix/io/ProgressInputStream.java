/*
 * Wraps an input stream and reports progress to an optional listener once more than 1024 bytes
 * have been read since the last report. close reports whatever is left. Each report passes the
 * bytes since the last report and the running total.
 */
package com.aldelix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper around InputStream implementation that will notify the listener after every 1024 bytes
 * read.
 */
public class ProgressInputStream extends FilterInputStream {

	private int _bytes_read = 0;
	private int _bytes_read_at_last_mark = -1;
	private int _last_notification = 0;
	/**
	 * Long, so the comparison in bytesRead is done in long arithmetic.
	 */
	private static final long _notification_increment = 1024;
	private final InputProgressListener _listener;

	public ProgressInputStream(InputStream in, InputProgressListener listener) {
		super(in);
		_listener = listener;
	}

	public void close() throws IOException {
		in.close();
		// Bytes read since the last report are sent before close returns, so the listener's total
		// ends at the full count.
		final int pending = _bytes_read - _last_notification;
		if (pending > 0) {
			if (_listener != null) {
				_listener.bytesRead(pending, _bytes_read);
			}
			_last_notification = _bytes_read;
		}
	}

	public int read() throws IOException {
		final int bytes = in.read();
		if (bytes >= 0) {
			bytesRead(1);
		}
		return bytes;
	}

	public int read(byte b[], int off, int len) throws IOException {
		final int bytes = in.read(b, off, len);
		if (bytes > 0) {
			bytesRead(bytes);
		}
		return bytes;
	}

	public long skip(long n) throws IOException {
		long bytes = in.skip(n);
		bytesRead((int) bytes);
		return bytes;
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
		_bytes_read_at_last_mark = _bytes_read;
	}

	public void reset() throws IOException {
		in.reset();
		_bytes_read = _bytes_read_at_last_mark;
	}

	private void bytesRead(int bytes) {
		_bytes_read += bytes;
		// The comparison is strict. After exactly 1024 bytes there is no report; at 1025 the
		// listener gets (1025, 1025), and the next report needs a total above 2049.
		if (_bytes_read > _last_notification + _notification_increment) {
			if (_listener != null) {
				_listener.bytesRead(_bytes_read - _last_notification, _bytes_read);
			}
			_last_notification = _bytes_read;
		}
	}
}
