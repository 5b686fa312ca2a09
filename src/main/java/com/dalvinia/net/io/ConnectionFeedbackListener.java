package com.dalvinia.net.io;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Told when a connection to one address of a host failed and the next address is tried.
 */
public interface ConnectionFeedbackListener {

	void connectionToAddressFailed(BaseChannelHandler handler, InetAddress failed_ip, InetAddress next_ip, SocketException ce);
}
