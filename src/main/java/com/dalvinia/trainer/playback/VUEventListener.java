/*
 * Adds virtual-user lifecycle events (start, pause, stop, think time, test case, loop and page
 * boundaries, recorded errors) to the connection and transaction listener callbacks.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;

public interface VUEventListener extends ConnectionListener, TransactionListener
{
	void started();

	void paused();

	void stop();

	void errorRecorded(com.aldelix.util.Error error);

	void thinking(boolean starting_think_time);

	void bcStarted();

	void bcEnded(boolean complete);

	void loopStarted();

	void loopEnded(boolean complete);

	void pageStarted(Object id);

	void pageEnded(Object id, boolean complete);
}
