package com.dalvinia.net.io;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The owner of a {@link BaseChannelHandler}: it produces the bytes the handler writes, consumes
 * the bytes it reads and is told of the life cycle of the channel.
 */
public interface BaseChannelHandlerOwner {

	/**
	 * Fill the buffer with the next bytes to write.
	 * @return true when the owner has more data to write after this buffer.
	 */
	boolean getOutputBytes(ByteBuffer output_buffer);

	/** All output was written. */
	void outputComplete();

	/** Process the bytes read from the channel. */
	void processInputBytes(ByteBuffer input_buffer);

	/** The handler is serviced (e.g. after a service request or a timeout). */
	void service();

	/** A connection to host:port is being opened on the channel. */
	void channelInitiated(SocketChannel channel, String host, int port);

	/** The channel is connected. */
	void channelConnected(SocketChannel channel);

	/** The connection could not be made. */
	void channelConnectionFailed(Throwable exception);

	/** The channel is closed; cause is null for a normal close. */
	void channelClosed(Throwable cause);
}
