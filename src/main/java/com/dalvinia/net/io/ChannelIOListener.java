package com.dalvinia.net.io;

import java.nio.ByteBuffer;

/**
 * Sees the bytes that a channel handler reads and writes.
 */
public interface ChannelIOListener {

	/** The remaining bytes of the buffer were read from the channel. */
	void channelBytesRead(IOChannelHandler handler, ByteBuffer bytes);

	/** bytes_written bytes of the buffer, from its position, are being written to the channel. */
	void channelBytesWritten(IOChannelHandler handler, ByteBuffer bytes, int bytes_written);
}
