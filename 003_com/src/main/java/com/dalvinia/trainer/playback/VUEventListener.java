package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;

public interface VUEventListener extends ConnectionListener, TransactionListener
{
	void started();

	void paused();

	void stopped();

	void thinking(boolean starting_think_time);

	void bcStarted();

	void bcEnded(boolean abnormal);

	void loopStarted();

	void loopEnded(boolean abnormal);

	void pageStarted(int page_number);

	void pageEnded(int page_number, boolean abnormal);
}
