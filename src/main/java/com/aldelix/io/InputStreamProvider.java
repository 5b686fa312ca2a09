package com.aldelix.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of data that can be read more than once: each call opens a new stream from the start.
 */
public interface InputStreamProvider
{
	/** Opens a new stream over the whole data; the caller closes it. */
	InputStream getInputStream() throws IOException;
}
