package com.dalvinia.net.io;

/**
 * Counts the raw bytes that channel handlers transfer (e.g. for bandwidth metrics).
 */
public interface RawDataTransferListener {

	void bytesReceived(IOChannelHandler handler, long size);

	void bytesWritten(IOChannelHandler handler, long size);
}
