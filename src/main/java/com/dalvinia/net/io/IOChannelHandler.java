package com.dalvinia.net.io;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.TimeUnit;

/**
 * Services one selectable channel for an {@link IOChannelRunner}: the runner calls the
 * operation methods when the channel is ready for the operations given by {@link #getInterestOps()}.
 */
public interface IOChannelHandler {

	/** @return the channel serviced by this handler, or null when there is none yet. */
	SelectableChannel getChannel();

	/** @return the SelectionKey operations this handler waits for. */
	int getInterestOps();

	void accept();

	void connect();

	void read();

	void write();

	/** Called when the handler is registered and when it asked for service. */
	void service();

	/** Called when the handler is removed from the runner. */
	void cancel();

	/** @return the time since the channel was initiated. */
	long getTimeSinceChannelInitiation(TimeUnit unit);

	/** @return true when the handler may need a wake-up without channel activity (e.g. a timeout). */
	boolean mayRequireForceWakeup();

	/** @return the milliseconds until the handler must be woken up. */
	long getMillisecondsUntilForcedWakeup();

	/** @return true when the handler must be serviced now. */
	boolean requiresForcedWakeupNow();
}
