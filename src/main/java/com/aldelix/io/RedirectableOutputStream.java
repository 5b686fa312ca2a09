package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose underlying stream can be swapped while writing, e.g. to stack a
 * compressing stream on top of the file stream part way through.
 */
public class RedirectableOutputStream extends FilterOutputStream
{
	public RedirectableOutputStream(OutputStream output)
	{
		super(output);
	}

	/** Writes go to the given stream from now on. */
	public void redirectOutput(OutputStream output)
	{
		out = output;
	}

	public OutputStream getCurrentOutput()
	{
		return out;
	}

	/** Writes the whole block at once instead of byte by byte. */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
}
