package com.aldelix.trainer.recorder;

import java.util.Set;

/**
 * This is an interface that allows monitoring of connection activity.
 */
public interface iConnectionMonitor {
	/**
	 * Called when recording begins, so per-recording state can be reset.
	 */
	void started();

	/**
	 * Called when recording ends.
	 */
	void stopped();

	/**
	 * When was the last time there was network activity?
	 */
	long lastActivity();

	/**
	 * Are we sending data down an open connection?
	 */
	boolean isSending();

	/**
	 * Are we receiving data on an open connection?
	 */
	boolean isReceiving();

	/**
	 * Are any requests sent and still waiting for a response?
	 */
	boolean isWaiting();

	/**
	 * Is no connection sending, waiting or receiving?
	 */
	boolean isIdle();

	/**
	 * Is at least one connection sending or receiving?
	 */
	boolean isActive();        

	/**
	 * Are requests waiting for a response while no connection is sending or receiving?
	 */
	boolean isStalled();

	/**
	 * which servers are connections sending to, waiting on or receiving from?
	 */
	Set<String> waitingOn();
}
