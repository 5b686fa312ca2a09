package com.dalvinia.net.io;

/**
 * Told of the errors that an {@link IOChannelRunner} catches while servicing its handlers.
 */
public interface IOChannelRunnerErrorHandler {

	/**
	 * @param handler is the handler being serviced, or null when the error is not tied to one.
	 */
	void handleError(Throwable error, IOChannelHandler handler);
}
