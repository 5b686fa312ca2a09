package com.dalvinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Utilities to simplify interactions with {@link java.net.URLConnection}.
 */
public class HttpUrlConnectionUtils
{
	/**
	 * Reads connection content into a specified byte array, without allocating any further buffers.
	 * @throws IOException
	 * 
	 * @return the number of bytes read from connection
	 */
	public static int readContent(final URLConnection connection, final byte[] destination, final int length)
			throws IOException
	{
		final InputStream input = connection.getInputStream();
		int total_bytes_read = 0;
		int bytes_read = 0;
		do
		{
			// read may return fewer bytes than asked, so the loop continues until length bytes
			// arrive or the stream ends. length must not exceed destination.length. A length of 0
			// returns 0. The stream is left open.
			bytes_read = input.read(destination, total_bytes_read, length - total_bytes_read);
			if (bytes_read > 0)
			{
				total_bytes_read += bytes_read;
			}
		} while (bytes_read > 0 && total_bytes_read < length);
		return total_bytes_read;
	}
}
