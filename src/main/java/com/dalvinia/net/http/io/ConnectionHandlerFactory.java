/*
 * Chooses a browser connection handler by delivery style (whole message or streaming) and by the
 * secure flag. A true flag gives the SSL variant and false the plain one, and both get the same
 * runner and connection.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.io.IOChannelRunner;

public class ConnectionHandlerFactory
{
	public static BrowserConnectionHandler createWholeMessageBrowserConnectionHandler(IOChannelRunner runner,ChannelConnection cinfo, boolean secure)
	{
		BrowserConnectionHandler stream;
		
		// The secure flag alone picks the class; the connection itself is not inspected.
		if (secure) { stream = new WholeMessageBrowserConnectionHandlerSSL(runner,cinfo); }
		else        { stream = new WholeMessageBrowserConnectionHandler(runner,cinfo); }
		return stream;
	}

	public static BrowserConnectionHandler createStreamingBrowserConnectionHandler(IOChannelRunner runner,ChannelConnection cinfo, boolean secure)
	{
		BrowserConnectionHandler stream;
		
		if (secure) { stream = new StreamingBrowserConnectionHandlerSSL(runner,cinfo); }
		else        { stream = new StreamingBrowserConnectionHandler(runner,cinfo); }
		return stream;
	}
}
