package com.dalvinia.realbrowsers;

/**
 * Handles the messages of one {@link RBIMessageType} sent by the browser extension.
 */
public interface RealBrowserMessageHandler
{
	/**
	 * @param path the request path, e.g. "/rbi/be/..."
	 * @param content the message body
	 * @return the response, or {@code null} to leave the answer to another handler
	 */
	public RBIMessageResponse processEvent(String path, String content);
}
