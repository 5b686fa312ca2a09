package com.aldelix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file for reading, anew on each call.
 */
public class FileInputStreamProvider implements InputStreamProvider
{
	public FileInputStreamProvider(File file)
	{
		if (file == null)
			throw new NullPointerException("file");
		_file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(_file);
	}

	public File getFile()
	{
		return _file;
	}

	private final File _file;
}
