package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.RawDataTransferListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * RawDataTransferListener implementation that updates AtomicLongs with
 * the bytes sent and received by an IO channel handler.
 */
public final class BandwidthListener implements RawDataTransferListener {

	/**
	 * Creates a new BandwidthListener that updates the
	 * supplied AtomicLongs with byte transfer progress.
	 */
	public BandwidthListener(AtomicLong in, AtomicLong out) {
		// The non-short-circuit | tests both arguments; either one being null throws.
		if (in==null | out==null) {
			throw new NullPointerException();
		}
		_bytes_received = in;
		_bytes_sent = out;
	}

	//-----------------------------------------------------------------------------------
	// RawDataTransferListener interface implementation

	@Override
	public void bytesReceived(IOChannelHandler handler, long size) {
		BandwidthListener bl = this;
		// The same size is added to this listener's counter and to every child down the chain,
		// however deep.
		do {
			bl._bytes_received.addAndGet(size);
			bl = bl._child;
		} while (bl != null);
	}

	@Override
	public void bytesWritten(IOChannelHandler handler, long size) {
		BandwidthListener bl = this;
		do {
			bl._bytes_sent.addAndGet(size);
			bl = bl._child;
		} while (bl != null);
	}

	/**
	 * Sets the "child" of this BandwidthListener.  Whenever this listener is notified of
	 * bytes sent or received, its child is also notified.
	 */
	void setChild(BandwidthListener child) {
		_child = child;
	}
	
	/**
	 * Volatile so a child set on one thread is seen by transfer callbacks running on other
	 * threads.
	 */
	private volatile BandwidthListener _child = null;

	//-------------------------------------------------------------------------------
	// private implementation
	//-------------------------------------------------------------------------------
	private final AtomicLong _bytes_received;
	private final AtomicLong _bytes_sent;
}
