package com.dalvinia.net.io;

import java.nio.channels.SocketChannel;

/**
 * Notified when a {@link ChannelServer} starts, stops and accepts a connection.
 */
public interface ChannelServerListener {

	void started(ChannelServer server);

	void stopped(ChannelServer server);

	/** The server accepted the connection of the given channel. */
	void channelOpened(ChannelServer server, SocketChannel channel);
}
