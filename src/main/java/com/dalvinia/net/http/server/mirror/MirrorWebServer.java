package com.dalvinia.net.http.server.mirror;

import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.server.BaseServer;

/**
 * MirrorWebServer is a web server that creates worker threads to mirror requests to a particular host.
 */
public class MirrorWebServer extends BaseServer
{
	/**
	 * Constructor.
	 */
	public MirrorWebServer(NetworkContext context,
                           String host)
	{
		super(null, context);
		_hostname = host;
	}

    /**
     * The value is copied into each worker as it is created, so a change only affects connections
     * accepted afterwards. The default is true.
     */
    public void setRecordAsLocal(boolean record_as_local)
    {
        _record_as_local = record_as_local;
    }

    /**
     * Implements abstract method in superclass.
     */
	protected ChannelConnectionHandler handleConnection(ChannelConnection connection)
	{
		BrowserConnectionHandler handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
		// One worker thread is created per accepted connection. It is started before it is
		// registered as a listener, so it is already running when the first request completes.
		// It ends when the connection closes.
		MirrorServerWorker worker = new MirrorServerWorker(_runner, _context, _hostname, _record_as_local);
        worker.start();
		handler.addTransactionListener(worker);
		handler.addConnectionListener(worker);
		return handler;
	}

    private String _hostname;
    private boolean _record_as_local = true;
}
