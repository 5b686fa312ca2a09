package com.aldelix.io;

import java.io.File;

/**
 * Passes the progress of a stream over a file on to a {@link FileInputProgressListener}, adding
 * the file's size. A null listener is told nothing.
 */
public class FileProgressAdapter implements InputProgressListener
{
	public FileProgressAdapter(FileInputProgressListener listener, File file)
	{
		_listener = listener;
		// Read once; a missing file has length 0.
		_length = file.length();
	}

	@Override
	public void bytesRead(int bytes_read, int total_bytes_read)
	{
		if (_listener != null)
			_listener.bytesRead(bytes_read, total_bytes_read, _length);
	}

	private final FileInputProgressListener _listener;
	private final long _length;
}
