/*
 * Supplies struct bytes from a file, as the test monitors use. reload reads the whole file into a
 * heap buffer reused across reloads, and getBuffer hands out a read-only big-endian view of it.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class FileBackedStruct implements AixStruct
{
	public FileBackedStruct(File f)
	{
		if(f == null)
			throw new NullPointerException("file");
		_file = f;
	}

	public ByteBuffer getBuffer()
	{
		// Null until the first reload.
		if(_buffer == null)
			return null;
		ByteBuffer bb = _buffer.asReadOnlyBuffer();
	    bb.order(ByteOrder.BIG_ENDIAN);
	    return bb;
	}

	public void reload()
	throws IOException
	{
	    FileChannel channel = new FileInputStream(_file).getChannel();
	    try {
	    	int size = (int) channel.size();
	    	// Reallocates only when the file has outgrown the buffer; clear resets the limit so
	    	// the reads below fill from position 0.
	    	if(_buffer == null || _buffer.capacity() < size)
	    		_buffer = ByteBuffer.allocate(size);
	    	else
	    		_buffer.clear();
	    	int rd;
	    	do {
				rd = channel.read(_buffer);
	    	} while(rd >= 0 && _buffer.hasRemaining());
	    	_buffer.flip();
	    }
	    finally {
	    	channel.close();
	    }
	}

	public AixStruct cloneState()
	{
		return new FileBackedStruct(_file);
	}

	private final File _file;

	private ByteBuffer _buffer;
}
