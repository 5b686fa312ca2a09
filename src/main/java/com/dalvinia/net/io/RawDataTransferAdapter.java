package com.dalvinia.net.io;

/**
 * A {@link RawDataTransferListener} that ignores the transfers; subclasses override what they need.
 * {@link #NO_OP_ADAPTER} is the listener of handlers nobody listens to.
 */
public class RawDataTransferAdapter implements RawDataTransferListener {

	public void bytesReceived(IOChannelHandler handler, long size) {
		// transfers are not counted by default
	}

	public void bytesWritten(IOChannelHandler handler, long size) {
		// transfers are not counted by default
	}

	public static final RawDataTransferAdapter NO_OP_ADAPTER = new RawDataTransferAdapter();
}
