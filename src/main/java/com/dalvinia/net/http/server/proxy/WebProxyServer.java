package com.dalvinia.net.http.server.proxy;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.trainer.playback.SSLContextFactory;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * WebProxyServer implements a specialized web server that functions as an HTTP and HTTPS proxy. This
 * class does not serve "traditional" requests to local resources, but instead serves requests by
 * relaying them to another server.
 */
public class WebProxyServer extends BaseServer
{
	/**
	 * Constructor.
	 */
    public WebProxyServer(String name,
                          NetworkContext context,
                          InterceptList intercept)
    {
		super(name, context);
        _interceptList = intercept;
        // The self-connection check is registered here as the first server connection listener.
        addServerConnectionListener(
             new ConnectionListener()
			{
                public void connectionInitiated(ChannelConnectionHandler handler)
                {
                }

                public void connectionOpened(ChannelConnectionHandler handler)
				{
				    try
				    {
						// only consider connections on the port this proxy server is listening on
						if (handler.getConnection().getPort() != WebProxyServer.this.getPort()) {
							return;
						}
						// if the connection host refers to this computer, then we are talking to ourself - close it
						InetAddress address = handler.getConnection().getRemoteAddress();
						// A non-null interface means the remote address belongs to this machine.
						// Relaying there would send the request back into this proxy.
						if (NetworkInterface.getByInetAddress(address) != null)
						{
							// The cast assumes that server connection events always come from
							// ServerConnectionHandler instances.
							Debug.log.out("WebProxyServerWorker - detected attempt to open connection to self, closing");
							((ServerConnectionHandler)handler).close(new ProxyError());
						}
				    }
				    catch (IOException e)
				    {
						// not important
				    }
				}

                // getByInetAddress can throw SocketException. The connection is then left open and
                // unchecked.
                public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error) {}
			}
		);
    }

    /**
     * Implements abstract method from superclass.
     * HTTPS connections are served by a WebProxyServerWorkerSSL; HTTP connections are served by a
     * WebProxyServerWorker.
     */
	protected ChannelConnectionHandler handleConnection(ChannelConnection connection)
	{
		BrowserConnectionHandler handler;
        // The streaming setting is read per connection, so a change applies to connections
        // accepted afterwards.
        if (SystemProperties.getInstance().isStreamingEnabled())
        {
            handler = ConnectionHandlerFactory.createStreamingBrowserConnectionHandler(_runner, connection, isSecure());
        }
        else
        {
            handler = ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
        }
		if (isSecure())
		{
			WebProxyServerWorkerSSL worker = new WebProxyServerWorkerSSL(_runner, _context, handler, _server_connection_message_relay, _web_proxy_message_relay, _interceptList);
			try
			{
				// All secure workers share one context. If it cannot be built, the error is
				// logged, the worker gets no context, and the handler is still returned.
				SSLContext context = getServerSSLContext();
                worker.setServerSSLContext(context);
			}
			catch (Exception ex)
			{
				Debug.log.out("WebProxyServer - error initializing shared server SSL context", ex);
			}
		}
		else
		{
			new WebProxyServerWorker(_runner, _context, handler, _server_connection_message_relay, _web_proxy_message_relay, _interceptList);
		}
		return handler;
	}

    /**
     * Discards the shared server SSL context so that it is recreated, with the current default
     * client certificate, on next use.
     */
    public synchronized void reset()
    {
        // Workers that already received the old context keep it. Only later secure connections get
        // a new one.
        _server_ssl_context = null;
    }

    /**
     * Gets an SSLContext shared by server connections, creating it on first use.
     */
    private synchronized SSLContext getServerSSLContext() throws GeneralSecurityException, IOException
    {
        // The context is built lazily under the instance lock, using the default client
        // certificate current at that moment.
        if (_server_ssl_context == null)
        {
            _server_ssl_context = SSLContextFactory.createServerSSLContext(_context.getSslConnectionPreferences(),
                                                     ClientCertificateManager.getInstance().getDefaultClientCertificate());
        }
        return _server_ssl_context;
    }

	/**
	 * Adds a connection listener.
	 */
	public void addServerConnectionListener(ConnectionListener listener)
	{
		_server_connection_listener_manger.addTarget(listener);
	}

	/**
	 * Removes a connection listener.
	 */
	public void removeServerConnectionListener(ConnectionListener listener)
	{
		_server_connection_listener_manger.removeTarget(listener);
	}

	/**
	 * Adds a WebProxyListener.
	 */
	public void addWebProxyListener(WebProxyListener listener)
	{
		_web_proxy_listener_manager.addTarget(listener);
	}

	/**
	 * Removes a WebProxyListener.
	 */
	public void removeWebProxyListener(WebProxyListener listener)
	{
		_web_proxy_listener_manager.removeTarget(listener);
	}

	private final MethodDispatcher _server_connection_listener_manger = new MethodDispatcher(ConnectionListener.class);
	/**
	 * Field initializers run in order, so the dispatcher must be created before its relay.
	 * Listeners added later are still reached through this relay, which every worker receives.
	 */
	protected final ConnectionListener _server_connection_message_relay = (ConnectionListener)MethodDispatcher.getImplementation(_server_connection_listener_manger);

	private final MethodDispatcher _web_proxy_listener_manager = new MethodDispatcher(WebProxyListener.class);
	private final WebProxyListener _web_proxy_message_relay = (WebProxyListener)MethodDispatcher.getImplementation(_web_proxy_listener_manager);

    private final InterceptList _interceptList;
    private SSLContext _server_ssl_context = null;
}
