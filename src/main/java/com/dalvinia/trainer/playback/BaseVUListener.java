/*
 * Gives empty bodies for the callbacks declared here, so a listener subclass overrides only the
 * events it cares about, as VUEVtoPPadapter does. Listeners that must react to every event, such
 * as VUEventLogger, implement VUEventListener directly instead.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

public class BaseVUListener implements VUEventListener
{
	@Override
	public void started() {};

	@Override
	public void paused() {};

	@Override
	public void stop() {};

	@Override
	public void errorRecorded(com.aldelix.util.Error error) {};

	@Override
	public void thinking(boolean starting_think_time) {};

	@Override
	public void bcStarted() {};

	@Override
	public void bcEnded(boolean complete) {};

	@Override
	public void loopStarted() {};

	@Override
	public void loopEnded(boolean complete) {};

	@Override
	public void pageStarted(Object id) {};

	@Override
	public void pageEnded(Object id, boolean complete) {};

	@Override
	public void connectionInitiated(ChannelConnectionHandler conn) {};

	@Override
	public void connectionOpened(ChannelConnectionHandler conn) {};

	@Override
	public void connectionClosed(ChannelConnectionHandler conn, com.aldelix.util.Error error) {};

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler conn) {};

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler conn) {};

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler conn) {};

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn) {};

	/**
	 * Left empty like the others, so a subclass that ignores CAN restarts gets no extra behavior
	 * from this class.
	 */
	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler conn) {};

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error error) {};
}
