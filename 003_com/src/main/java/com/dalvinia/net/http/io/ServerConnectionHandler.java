package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.AuthenticationError;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.ProxyConnectionEndPoint;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParserListener;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection handler for connections to an HTTP/1.1 server.
 * (It can also be used for HTTPS connections, if the {@link #createChannelHandler} method
 * of this class is overridden to return an SSL-enabled handler.)
 */
public class ServerConnectionHandler extends BaseChannelConnectionHandler implements ConnectionState
{
	/** I/O channel handler */
	protected final BaseChannelHandler _channel_handler;
	/** Network context for this connection */
	protected final NetworkContext _network_context;
	/** Last host:port used */
	protected final String _host_port;
	/** Last proxy host:port used (<code>null</code> means direct connection to server) */
	private final String _proxy_host_port;
	/** Maximum time for a transaction to complete (server does not respond to request in time) */
	private final long _transaction_timeout_ms;


	/**
	 * Construct an empty handler
	 * 
     * @param  runner  channel I/O thread for this handler
	 * @param  context  current (proxy) settings
	 * @param  host_port  host:port of the server
	 * @param  proxy_host_port  host:port of the proxy server
	 *         (<code>null</code> means direct connection to host)
	 * 
	 * @throws NullPointerException if <code>context</code> is <code>null</code> 
	 */
	public ServerConnectionHandler(IOChannelRunner runner,
		NetworkContext context, String host_port, String proxy_host_port)
	{
		_host_port = host_port;
		_proxy_host_port = proxy_host_port;

		_network_context = context;

		// A proxied connection opens its socket to the proxy, while _host_port stays the origin
		// server used for host matching and error text.
		String channel_address = proxy_host_port == null ? host_port : proxy_host_port;

		// createChannelHandler is called from the constructor, so _network_context must already be
		// assigned above it. An override runs before the subclass's own fields are initialized.
		_channel_handler = createChannelHandler(runner, channel_address);

		// This is the first use of context, so a null context throws NullPointerException here.
		// _parser is a field initializer and already exists at this point.
		_parser.setPreserveRawContent(context.willPreserveRawContent());
		// The content optimizer is the parser's only listener until addResponseParserListener
		// swaps in a dispatcher.
		_parser.setParserListener(_content_optimizer);
		// This timeout is applied per transaction in sendRequest and cleared to 0 once a response
		// completes.
		_transaction_timeout_ms = context.getSocketTimeout();

		init();
	}


	/**
	 * Retrieve the global settings/state for the HTTP connection represented by this handler.
	 * 
	 * @return  the current (proxy) settings
	 */
	public NetworkContext getNetworkContext()
	{
		return _network_context;
	}



	//---------------
	// Request/Response
	//---------------


	/**
	 * Set the assembler for new requests.
	 * 
	 * @param assembler  the assembler to use
	 */
	public void setAssembler(HttpAssembler<? super HttpRequest> assembler)
	{
		_assembler = assembler;
	}


	/**
	 * Retrieve the assembler to use for the current request,
	 * creating a default assembler there isn't one aready created.
	 * 
	 * @return  current assembler
	 */
	public HttpAssembler<? super HttpRequest> getAssembler()
	{
		// Created lazily. answerAuthenticationPrompt nulls _assembler while it works, so this may
		// build a fresh one for the next request.
		if (_assembler == null)
			_assembler = createDefaultAssembler();
		return _assembler;
	}


	/** Create an assembler, for use when a custom assembler wasn't set;
	 * may be overridden by subclasses */
	protected HttpAssembler<? super HttpRequest> createDefaultAssembler()
	{
		return new SimpleAssembler();
	}


	boolean hasMessageToWrite()
	{
		// False while idle, after the assembler finished the current request, or before a message
		// is set.
		return _assembler != null
			&& _assembler.getMessage() != null
			&& !_assembler.isComplete();
	}


	//---------------
	// Channel
	//---------------


	/**
	 * Initialize the handler's communication channel with a handler of
	 * some appropriate type (HTTP, HTTPS, etc.).
	 * 
     * @param  runner  channel I/O thread for the new handler
	 * @param  host_port  {@link #_host_port} or {@link #_proxy_host_port} (may not be <code>null</code>):
	 * 
	 * @return  handler which implements the required level of security (never <code>null</code>)
	 */
	protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, String host_port)
	{
		String host = HostHeaderParser.getHost(host_port);
		int port = HostHeaderParser.getPort(host_port, false);
		return new BaseChannelHandler(runner, host, port, _network_context, new BaseChannelHandlerOwnerImpl());
	}


	public IOChannelHandler getUnderlyingChannelHandler()
	{
		return _channel_handler;
	}


	public boolean isConnected()
	{
		return _channel_handler.isConnected();
	}


	/**
	 * Test if the specified host:port is equal to the host:port of this connection.
	 * Note that connections to two different virtual hosts on the same server are
	 * formally different, although they may actually be handled by the same HTTP 1.1
	 * connection.
	 * 
	 * @param host_port "host:port"
	 * 
	 * @return  <code>true</code> if this connection handler is connected to
	 *          the specified host:port
	 */
	public boolean isHostPort(String host_port)
	{
		// The comparison is on exact strings, so "host" and "host:80" do not match. A null
		// argument throws NullPointerException.
		return host_port.equals(_host_port);
	}


	/**
	 * Retrieve the "host:port" for the server.
	 *
	 * @return "host:port"
	 */
	public String getHostPort()
	{
		return _host_port;
	}


	/**
	 * Retrieve the proxy's "host:port".
	 *
	 * @return "host:port" (or <code>null</code>, if a direct connection to {@link #_host_port}
	 *         is being used)
	 */
	public String getProxyHostPort()
	{
		return _proxy_host_port;
	}


	/**
	 * Tell if this connection is proxied.
	 * 
	 * @return  <code>true</code> if this connection is via a proxy
	 */
	public final boolean isProxied()
	{
		return _proxy_host_port != null;
	}




	public HttpResponse peekResponse()
    {
    	return _parser.peekResponse();
    }


	protected void init()
	{
		// Clears all per-transaction flags and the parser, but leaves _queued_txn, _assembler and
		// the authenticators untouched.
		_current_txn = null;
		_txn_completed = false;
		_request_started = false;
		_request_in_progress = false;
		_response_in_progress = false;

		_parser.reset();

		if (_intercepted_responses != null)
			_intercepted_responses.clear();
	}


	/**
	 * Notify {@link #_txn_listener} (if a transaction is current) and
	 * {@link #_conn_listener} that this connection has been closed for the
	 * specified reason.
	 * 
	 * @param error  the error that caused the connection to be closed
	 *               or {@link ClientConnectionAbandonedError}
	 */
	protected void notifyConnectionTerminated(Error error)
	{
		// Does nothing when no transaction is current. The transaction is failed before the
		// connection-closed event, so listeners see the failure first.
		fireTransactionFailed(_current_txn, error);
		resetConnectionAuthenticationState();
		dispatchConnectionClosed(error);
		_current_txn = null;
	}


	final void dispatchConnectionClosed(Error error)
	{
		// The previous value is restored rather than cleared, so nested notifications leave the
		// outer one still marked as in progress.
		boolean pre_notify = _in_notify;
		try
		{
			_in_notify = true;
			// While _in_notify is set, close() and sendRequest() only queue their work for
			// service().
			_conn_listener.connectionClosed(this, error);
		}
		finally
		{
			_in_notify = pre_notify;
		}
	}


	protected void assumptionFailed(String what, HttpTransaction failing_txn)
	{
		// Without detailed diagnostics only the message itself is logged, and execution continues.
		if (VirtualUser._debug_detail_diagnostics)
		{
			StringWriter string_w = new StringWriter(1024);
			PrintWriter print_w = new PrintWriter(string_w);

			print_w.println(what);

			if (failing_txn != null)
				dumpTransaction(print_w, 1, "Attempted to queue transaction", failing_txn);

			dumpState(print_w, 1);
			ThreadUtils.printStackTrace
				(Thread.currentThread().getStackTrace(), 2, print_w);

			print_w.close();

			what = string_w.toString();
		}
		Debug.log.out(what);
	}


	/**
	 * Notify that an HTTP transaction has failed.
	 * 
	 * @param transaction  failed HTTP request/response cycle
	 * @param error  the error (may not be <code>null</code>)
	 */
	private void fireTransactionFailed(HttpTransaction transaction, Error error)
	{
		if (transaction == null)
			return;

		assert error != null;
		boolean pre_notify = _in_notify;
		try
		{
			_in_notify = true;
			_txn_listener.transactionFailure(transaction, this, error);
		}
		finally
		{
			_in_notify = pre_notify;
		}
	}


	/**
	 * Close the channel handler and reset the state of this connection.
	 * (If we are in the middle of a notify callback, we will
	 * close the connection on next service() event.)
	 */
	public void close()
	{
		// A queued transaction is failed even when a close is already pending, so it is never left
		// waiting on a closing connection.
		if (_queued_txn != null)
		{
			fireTransactionFailed(_queued_txn, new ClientConnectionAbandonedError(null));
			_queued_txn = null;
		}

		if (_close_queued)
			return;  // already done!

		// A listener may call close() from inside a callback. The close is then deferred to
		// service(), so the handler is not reset under the code that is notifying it.
		if (_in_notify)
		{
			if (_debug_progress)
			    Debug.log.out("ServerConnectionHandler.close() "
					+ _channel_handler + " queuing close");

			_close_queued = true;
			_channel_handler.requestService();
		}
		else
		{
			if (_debug_progress)
			    Debug.log.out("ServerConnectionHandler.close() "
					+ _channel_handler);

			close(null);
		}
	}


	/**
	 * Close the channel handler and reset the state of this connection.
	 * 
	 * @param error  the error associated with the connection close request
	 *               (<code>null</code> means clean close)
	 */
	public void close(Error error)
	{
		// A null error stays null only for a clean close with no transaction in flight. When
		// debugging, an error is always created so the log call below can read its description.
		if (error == null && (_debug_progress || _current_txn != null))
			error = new ClientConnectionAbandonedError(null);

		if (_debug_progress)
		    Debug.log.out("ServerConnectionHandler.close() " + _channel_handler.toString()
		        + ": " + error.getDescription(), error.getException());

		Throwable t = null;
		if (error != null)
			t = error.getException();

		// Listener notification comes from notifyConnectionTerminated below, not from channel
		// callbacks, so listeners hear about this close exactly once.
		_channel_handler.closeWithoutNotification(t);
		notifyConnectionTerminated(error);
		init();
	}


	/**
     * Apply a "reset connection" event to each authentication method.
     */
	void resetConnectionAuthenticationState()
	{
		// Reads the array into a local because addAuthenticator replaces the array rather than
		// modifying it.
		AuthenticationInterceptor[] auths = _authenticators;
		for (AuthenticationInterceptor i : auths)
			i.reset();
    }


	public int getBytesWritten()
	{
		return _channel_handler.getBytesWritten();
	}


	public void resetBytesWritten()
	{
		_channel_handler.resetBytesWritten();
	}


	public int getBytesRead()
	{
		return _channel_handler.getBytesRead();
	}


	public void resetBytesRead()
	{
		_channel_handler.resetBytesRead();
	}


	/**
	 *  Get a human-readable textual description of this connection,
	 *  suitable for use in logging, debugging, and so on.
	 *  
	 *  @return a textual description of this connection
	 */
	@Override
	public String toString()
	{
		return _channel_handler.toString();
	}




	/**
	 * Callbacks for {@link #_channel_handler}.
	 * <p>
	 * Subclasses can override {@link #createChannelHandler} to configure the superclass
	 * to create {@link BaseChannelHandler} subclasses which are configured differently
	 * (e.g., whose callbacks are different implementations of this interface). This is
	 * one way that subclasses can change how the underlying channel is handled.
	 */
	class BaseChannelHandlerOwnerImpl
		implements BaseChannelHandlerOwner
	{
		/** Begin to write a request and related data to the server */
		public boolean getOutputBytes(ByteBuffer buf)
		{
			// A false return tells the channel there is nothing more to write for now.
			if (!hasMessageToWrite())
				return false;

			HttpAssembler writer = getAssembler();

			if (!writer.isInitialized())
			{
				// The assembler is initialized on first write, not in sendRequest, so data errors
				// surface here and close the connection.
				try { writer.init(); }
				catch (OutOfDataError e)
				{
					// Out of data: close the connection with a VU out-of-data error
					VUOutOfDataError vu_e
						= new VUOutOfDataError(System.currentTimeMillis(), e, -1);
					close(vu_e);
					return false;
				}
			}

			int n_written = writer.writeBytes(buf);

			if (_debug_progress)
			{
				Debug.log.out("ServerConnectionHandler.getOutputBytes() "
					+ _channel_handler.toString()
					+ " -  # bytes written to buffer = " + n_written);

				if (writer.isComplete())
					Debug.log.out("ServerConnectionHandler.getOutputBytes() "
						+ _channel_handler.toString()
						+ " -  the assembler has completed the request.");
			}

			// requestStarted fires once per request, on the first write that produces bytes.
			// answerAuthenticationPrompt clears _request_started so a reissued request fires it
			// again.
			if (n_written > 0 && !_request_started)
			{
				if (_debug_progress)
					Debug.log.out("ServerConnectionHandler.getOutputBytes() "
						+ _channel_handler.toString()
						+ " - initializing the request.");

				_txn_listener.requestStarted(_current_txn, ServerConnectionHandler.this);
				_request_started = true;
			}

			// True only when bytes were written and more remain. A zero-byte write returns false
			// even when the request is not complete.
			if (n_written > 0 && !writer.isComplete())
				return true; // there are more bytes to be written
			else
				return false; // this request is done
		}


		/** Entire request has been written */
		public void outputComplete()
		{
			requestCompleted();
		}


		public void service()
		{
			// The flag is cleared before calling close() because close() returns early while it is
			// set.
			if (_close_queued)
			{
				_close_queued = false;
				close();
			}

			// A queued request is sent only once no transaction is current, which keeps at most
			// one request in flight.
			if (_queued_txn != null && _current_txn == null)
			{
				if (_debug_progress)
					Debug.log.out("ServerConnectionHandler.service() "
						+ _channel_handler.toString() + " - unqueueing request: "
						+ _queued_txn.getRequest().getStartLine());

				HttpTransaction txn = _queued_txn;
				_queued_txn = null;
				sendRequest(txn);
			}
		}


		/**
		 * Process response bytes received from the server.
		 * 
		 * @param buf  input bytes
		 */
		public void processInputBytes(ByteBuffer buf)
		{
			int n_in = buf.remaining();

			// Bytes arriving with no transaction current cannot belong to any request. They are
			// logged and dropped, and the buffer is left fully consumed.
			if (_current_txn == null)
			{
				// Not expecting any incoming bytes here
				Debug.log.out("ServerConnectionHandler.processInputBytes() "
					+ _channel_handler + " read unexpected bytes from server ("
					+ n_in + " bytes):");
				Debug.log.out(Charset.defaultCharset().decode(buf).toString());

				buf.position(buf.position() + buf.remaining());
				return;
			}

			if (_debug_progress)
				Debug.log.out("ServerConnectionHandler.processInputBytes() "
					+ _channel_handler + " - " + n_in + " bytes ready to be processed");

			// responseStarted fires once per transaction. A 100 response keeps the flag set, so
			// the final response does not fire it again.
			if (!_response_in_progress)
			{
				_response_in_progress = true;
				_txn_listener.responseStarted(_current_txn, ServerConnectionHandler.this);
			}

			// The throttle is charged for every byte received, including bytes the parser has not
			// consumed yet.
			_network_context.getIncomingBandwidthThrottle().processBytes(n_in);

			try
            {
				int bytes_before = buf.position();
				_parser.parseData(buf);

				if (_debug_progress)
					Debug.log.out("ServerConnectionHandler.processInputBytes() "
						+ _channel_handler + " - parsed "
						+ (buf.position() - bytes_before) + " bytes");
            }
			catch (ParsingException e)
            {
				// A parse error closes the whole connection, which also fails the current
				// transaction.
				close(new NetworkError(TextFactory.getText("NetworkError.parse_error"), e));
				return;
            }

			if (_parser.isComplete())
			{
				// A 100 (Continue) response is informational and not the final
				// response of the request/response cycle.
				if (_parser.peekResponse().getStatusLine().getStatusCode() == 100)
				{
					// The transaction stays current, and the parser is reset to read the final
					// response on the same request.
					_parser.reset();
					_parser.setRequestContext(_current_txn.getRequest());
				}
				else
					responseCompleted();
			}
		}


		public void channelInitiated(SocketChannel new_channel, String host, int port)
		{
			if (_debug_progress)
				Debug.log.out("ServerConnectionHandler.channelInitiated() "
					+ _channel_handler.toString()
					+ " - attempting to connect to " + host + ":" + port);

			_connection = new ChannelConnection(new_channel, host, port);
			_conn_listener.connectionInitiated(ServerConnectionHandler.this);
		}


		public void channelConnectionFailed(Throwable t)
		{
			NetworkError error;
			// A BindException comes from binding the local end of the socket, so it is reported as
			// running out of sockets rather than as an unreachable server.
			if (t instanceof BindException)
				error = new NetworkError(TextFactory.getText("NetworkError.out_of_sockets"), t);
			else
				error =
					new NetworkError(
						TextFactory.getText("NetworkError.unable_to_connect", _host_port),
						t
					);

		    if (_debug_progress || _debug_summary)
				Debug.log.out("ServerConnectionHandler.channelConnectionFailed() "
					+ _channel_handler.toString() + " - connection failed: " + t.toString());

			// The connection never opened, so the queued transaction is not failed here.
			notifyConnectionTerminated(error);
		}


		public void channelConnected(SocketChannel socket)
		{
			_conn_listener.connectionOpened(ServerConnectionHandler.this);

			if (_debug_progress || _debug_summary)
				Debug.log.out("ServerConnectionHandler.channelConnected() "
					+ _channel_handler.toString()
					+ " - connection opened to " + _connection);

			// Output starts only after the connection is established, so a request set earlier is
			// written now.
			_channel_handler.initateOutput();
		}


		public void channelClosed(Throwable t)
		{
			// A close while idle is reported with a null error, and no transaction is failed.
			if (_current_txn == null)
			{
				// We were closed when idle
				resetConnectionAuthenticationState();
				dispatchConnectionClosed(null);
				return;
			}

			Error error = null;

			// Once the response is complete, a close is reported only when it carried a Throwable.
			if (!_txn_completed)
			{
				if (t instanceof ParsingException)
				{
					error = new NetworkError(TextFactory.getText("NetworkError.parse_error"), t);
					error.setLongDescription(t.getMessage());
				}

				else if (t instanceof SocketTimeoutException)
					error = new NetworkError(TextFactory.getText("NetworkError.connection_timeout"), t);

				else if (_response_in_progress)
				{
					// A clean EOF after the headers ends a response whose body is delimited by
					// connection close. responseCompleted clears _current_txn, so
					// notifyConnectionTerminated below fails nothing.
					if (t == null)
					{
						if (_parser.isHeaderComplete())
						{
							_parser.finish();
							responseCompleted();
						}
						else
							error =
						    new NetworkError(
									TextFactory.getText("NetworkError.connection_closed_during_request"),
									null);
					}
					else
						error =
							new NetworkError(
								TextFactory.getText("NetworkError.connection_closed_reading_response"),
								t);
				}
				else if (_request_in_progress)
				{
					// A close before any request byte went out is reported as a failure to
					// connect.
					if (_request_started)
					    error =
						    new NetworkError(
								TextFactory.getText("NetworkError.connection_closed_writing_request"),
								t);
					else
					    error =
						    new NetworkError(
								TextFactory.getText("NetworkError.unable_to_connect", _host_port),
								t);
				}
				else
				    error =
					    new NetworkError(
							TextFactory.getText("NetworkError.connection_closed_before_request"),
							t);
			}

			if (error == null && t != null)
				error = new NetworkError(TextFactory.getText("NetworkError.connection_closed"), t);

			if (_debug_progress)
			{
				Debug.log.out("ServerConnectionHandler.channelClosed() " + _channel_handler.toString());
				if (error != null)
				    Debug.log.out("  ERROR: " + error.getDescription());
			}
			notifyConnectionTerminated(error);
		}

	}  // BaseChannelHandlerOwnerImpl




	/**
	 * The request is queued when called from a callback or while another transaction is current.
	 * Otherwise it is written immediately.
	 */
	public void sendRequest(HttpTransaction txn)
	{
		if (_queued_txn != null)
			assumptionFailed("ServerConnectionHandler.sendRequest() - existing "
				+ "request already queued", txn);

		// A second call while a request is already queued overwrites the queued one after logging.
		if (mustQueueNextRequest())
		{
			if (_debug_progress)
				Debug.log.out("ServerConnectionHandler.sendRequest() "
					+ _channel_handler.toString() + " queueing request: "
					+ txn.getRequest().getRequestLine());

			_queued_txn = txn;

			// Inside a callback a service pass is requested, so the queued request goes out after
			// the callback returns. Otherwise it goes out when service() next runs after the
			// current transaction ends.
			if (_in_notify)
				_channel_handler.requestService();

			return;
		}

		if (_debug_progress)
			Debug.log.out("ServerConnectionHandler.sendRequest() "
				+ _channel_handler.toString() + " - " + txn.getRequest().getRequestLine());

		// init() resets the parser, so setRequestContext must follow it.
		init();
		_current_txn = txn;
		_parser.setRequestContext(txn.getRequest());
		_queued_txn = null;

		_request_in_progress = true;
		getAssembler().setMessage(_current_txn.getRequest(), txn);
		_channel_handler.initateOutput();

		// The timeout is set and its counter restarted for each new transaction, so time spent
		// idle between requests does not count.
		_channel_handler.setTimeoutMilliseconds(_transaction_timeout_ms);
		_channel_handler.resetTimeoutCounter();
	}


	/**
	 * Test is a new request valid in the current context.
	 * 
	 * @return   <code>true</code> if the next request being queued now
	 *           must be queued internally; <code>false</code> if the
	 *           request can be sent when {@link #sendRequest} is called
	 */
	protected final boolean mustQueueNextRequest()
	{
		return _in_notify || _current_txn != null;
	}


	/**
	 * Called when the entire request has been written to the server;
	 * notifies the transaction listener.
	 */
	protected void requestCompleted()
	{
		// This guard makes a repeated completion, or one with no transaction, a no-op.
		if (!_request_in_progress || _current_txn == null)
			return;

		_request_in_progress = false;

		HttpAssembler assembler = getAssembler();

		if (_debug_show_dynamic_request)
		{
			Debug.log.out("ServerConnectionHandler.requestCompleted() "
				+ _channel_handler.toString() + "\n");
			// The last held message is the one just written. After authentication reissues,
			// earlier messages are still held.
			Debug.log.out(String.valueOf(assembler.captureWrittenMessage(assembler.countHeldMessages() - 1)));
		}
		else if (_debug_progress)
		{
			Debug.log.out("ServerConnectionHandler.requestCompleted() "
				+ _channel_handler.toString() + "\n");
			Debug.log.out(_current_txn.getRequest().toString());
		}
		else if (_debug_summary)
		{
			Debug.log.out("ServerConnectionHandler.requestCompleted() "
				+ _channel_handler.toString() + "\n  req="
				+ _current_txn.getRequest().getRequestLine());
		}

	    // The pending count is incremented here. It is decremented when the response completes or
	    // is intercepted.
	    _connection.incrementPendingTransactionCount();
		_txn_listener.requestCompleted(_current_txn, ServerConnectionHandler.this);
	}


	/**
	 * Notify response listeners that a response from the server has been received and parsed.
	 */
	private void notifyResponseCompleted()
	{
		if (_current_txn == null)
			return;

		_txn_completed = true;
		HttpTransaction txn = _current_txn;
		_connection.incrementCompletedTransactionCount();
		_connection.decrementPendingTransactionCount();

		if (_debug_progress)
		{
			if (_debug_show_response)
				Debug.log.out("ServerConnectionHandler.responseCompleted() "
					+ _channel_handler.toString() + "\n"
					+ txn.getRequest().getStartLine() + "\n"
					+ _parser.peekResponse().toString(true));
			else
				Debug.log.out("ServerConnectionHandler.responseCompleted() "
					+ _channel_handler.toString() + "\n"
					+ txn.getRequest().getStartLine() + "\n"
					+ _parser.peekResponse().toString(false));
		}
		else if (_debug_summary)
			Debug.log.out("ServerConnectionHandler.responseCompleted() "
				+ _channel_handler.toString() + "\n  req="
				+ txn.getRequest().getStartLine()
				+ "\n  res="
				+ _parser.peekResponse().getStatusLine());

		// Update listeners
		boolean pre_notify = _in_notify;
		try
		{
			// _current_txn is still set during this callback, so a sendRequest from the listener
			// is queued and later sent by service().
			_in_notify = true;
			_txn_listener.responseCompleted(txn, this);
		}
		finally
		{
			_in_notify = pre_notify;
		}

		// These are cleared only after the callback, so the listener still sees the transaction as
		// current.
		_response_in_progress = false;
		_current_txn = null;
	}


	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type)
	{
		for (AuthenticationInterceptor auth : _authenticators)
			if (auth.getType() == type)
				return auth;
		return null;
	}


	public void addAuthenticator(AuthenticationInterceptor auth)
	{
		// At most one authenticator per type is allowed, and the first one registered is the one
		// answerAuthenticationPrompt consults.
		if (getAuthenticator(auth.getType()) != null)
			throw new IllegalStateException("authentication type already initialized");

		_authenticators = ArrayUtils.<AuthenticationInterceptor>addTo(_authenticators, auth);
	}


	/**
	 * Examine a server response's status to see if it is an authentication
	 * challenge and, if so, take appropriate action.
	 */
	protected void responseCompleted()
	{
		// The first authenticator that handles the response consumes it. The transaction listener
		// then gets no responseCompleted for that response.
		for (AuthenticationInterceptor auth : _authenticators)
			if (answerAuthenticationPrompt(auth))
				return;

		notifyResponseCompleted();

		// The close is decided after listeners are notified. A request queued by a listener is
		// then sent by service() on a reopened channel.
		if (shouldCloseAfterReceiving(_parser.peekResponse()))
			_channel_handler.close(null);

		_channel_handler.setTimeoutMilliseconds(0);
	}


	/**
	 * When a response is received peek at it to determine if the connection
	 * must be closed (so we can suppress the event that may be triggered by
	 * the server closing the connection)
	 *
	 * @param response just-received response
	 *
	 * @return <code>true</code> if the connection must be closed
	 */
	protected boolean shouldCloseAfterReceiving(HttpResponse response)
	{
		return _connection.checkConnectionClose(response);
    }


	/**
	 * Test a response to see if it is an authentication challenge and, if so,
	 * take appropriate action.
	 *
	 * @param auth  an authentication scheme to use for this test
	 *
	 * @return <code>true</code> if we have altered the state of the connection
	 *         and it should NOT be used to send a new request, etc.
	 */
	protected boolean answerAuthenticationPrompt(AuthenticationInterceptor auth)
	{
		HttpTransaction auth_txn = null;
		HttpAssembler auth_assembler = null;
		HttpResponse response = _parser.peekResponse();

		try
		{
			// This is the only path that returns false. An exception thrown from here leaves
			// auth_txn null, so the transaction is failed instead of restarted.
			if (!auth.reissueRequest(response))
				return false;

			if (_debug_progress || _debug_summary)
			{
				if (_debug_show_response)
					Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing "
						+ "request for transaction " + _current_txn.getRequest() + "\n"
						+ response);
				else
					Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing "
						+ "request for transaction " + _current_txn.getRequest());
			}

			// Save current result and request
			auth_txn = _current_txn;
			// The assembler is kept aside so the reissued request is written through it, which
			// lets it hold every message of the chain for captureContent.
			auth_assembler = _assembler;
			_assembler = null;

			// Keep a copy of the intercepted response for captureContent()
			if (_intercepted_responses == null)
				_intercepted_responses = new ArrayList<HttpResponse>(3);
			// The response is cloned because the parser is reset and reused for the reissued
			// request's response.
			_intercepted_responses.add(HttpResponseFactory.cloneResponse(response));

		} catch (OutOfDataError e)
		{
			// Out of data: fail the transaction with a VU out-of-data error
			VUOutOfDataError vu_e = new VUOutOfDataError(System.currentTimeMillis(), e, -1);
			fireTransactionFailed(_current_txn, vu_e);

		} catch (TransactionInterceptException e)
		{
			// The challenge could not be answered: fail the transaction with
			// an authentication error carrying the captured content
			if (_debug_progress || _debug_summary)
			{
				if (_debug_show_response)
					Debug.log.out("ServerConnectionHandler.responseCompleted() - "
						+ "error processing response from server: req="
						+ _current_txn.getRequest() + "\nresponse=" + response);
				else
					Debug.log.out("ServerConnectionHandler.responseCompleted() - "
						+ "error processing response from server: req="
						+ _current_txn.getRequest() + "\nresponse status="
						+ response.getStatusLine());
			}
			AuthenticationError no_match = new AuthenticationError(System.currentTimeMillis(), e, -1);
			captureContent(no_match);

			// Report the last request of the transaction chain, if there is one
			HttpTransaction[] txn_chain = no_match.getTransactionChain();
			// A chain of length 1 or less leaves the request set by captureContent unchanged.
			if (txn_chain != null && txn_chain.length > 1)
			{
				HttpRequest req = txn_chain[txn_chain.length-1].getRequest();
				if (req != null)
					no_match.setRequest(req);
			}
			fireTransactionFailed(_current_txn, no_match);
		}

		// We won't complete this transaction
		_connection.incrementCompletedTransactionCount();
		_connection.decrementPendingTransactionCount();

		// Transaction state is cleared before any close below, so a close callback sees the
		// connection as idle and fails no transaction.
		_response_in_progress = false;
		_txn_completed = true;
		_current_txn = null;

		// Close the connection if the server requests it
		boolean server_closed = shouldCloseAfterReceiving(response);
		if (server_closed)
		{
			// When the request will be reissued, close quietly and report the close
			if (auth_txn != null)
			{
				// When the request will be reissued, the close is reported without an error, so
				// the listener does not fail the transaction that is about to restart.
				_channel_handler.closeWithoutNotification(null);
				dispatchConnectionClosed(null);
			}
			else
				_channel_handler.close(null);
		}

		// Restart request
		if (auth_txn != null)
		{
			// Fire notification on the current listener that the
			// transaction will be restarted
			_txn_listener.transactionRestartedForCAN(auth_txn, this);

			// The parser is reset after the close and after the restart notification, then pointed
			// at the original request, which is what it will answer.
			_parser.reset();
			_parser.setRequestContext(auth_txn.getRequest());

			_txn_completed = false;
			_request_in_progress = true;
			_request_started = false;
			_current_txn = auth_txn;
			_assembler = auth_assembler;
			_channel_handler.initateOutput();
		}
		else
		{
			// No request to reissue: clear the transaction timeout
			_channel_handler.setTimeoutMilliseconds(0);
		}
		// True is returned whether the request is reissued or the transaction failed. Either way
		// the caller must not treat the response as completed.
		return true;
	}


	/**
	 * Capture request, response, and any intercepted intermediate responses,
	 * in case the CAN chain needs to be reconstructed.
	 * 
	 * @param error  request/response cycle to capture information for; the
	 *        headers and body of the request and response are stored; requires
	 *        that the requests and responses are available
	 */
	public void captureContent(PlaybackError error)
	{
		// Held message 0 is the first request written for this transaction.
		HttpRequest req = (HttpRequest) _assembler.captureWrittenMessage(0);
		error.setRequest(req);

		HttpResponse res = _parser.getResponseCopy();
		if (res != null)
		{
			// If we are extracting a resource file for later replay, we must
			// modify the copied response so its message body is represented
			// as a single, uncompressed block of content. Otherwise, when we
			// later play in the internal response as a file resource, the
			// _content_ will be written, not the message _body_.
			makeSafeForCapture(res);
			error.setResponse(res);
		}

		int n_reqs = 0;
		if (_intercepted_responses != null)
			n_reqs = Math.max(_intercepted_responses.size() + 1,
				_assembler.countHeldMessages());
		// Build a transaction chain when more than one request was involved
		if (n_reqs >= 2)
		{
			HttpTransaction[] txn_chain = new HttpTransaction[n_reqs];
			// The loop fills from the last index down because res still holds the final response
			// until an intercepted one overwrites it. Example with 2 entries: entry 1 gets held
			// message 1 and the final response, then entry 0 gets req and intercepted response 0.
			do
			{
				--n_reqs;
				HttpTransaction t = new HttpTransaction();
				t.setSecure(this instanceof ServerConnectionHandlerSSL);
				if (n_reqs == 0)
					t.setRequest(req);
				else
					t.setRequest((HttpRequest) _assembler.captureWrittenMessage(n_reqs));
				// Entries past the intercepted responses, other than the last, get no response.
				if (n_reqs < _intercepted_responses.size())
				{
					res = _intercepted_responses.get(n_reqs);
					makeSafeForCapture(res);
					t.setResponse(res);
				}
				else if (n_reqs == txn_chain.length - 1)
				{
					t.setResponse(res);
				}
				txn_chain[n_reqs] = t;
			}
			while (n_reqs > 0);
			error.setTransactionChain(txn_chain);
		}
	}


	/**
	 * Prepare the response for capture, usually to a resource file.
	 * If the response body bytes are not set but content is available,
	 * set the body from the content and add a simple content length header.
	 * 
	 * @param response  response to be captured
	 */
	private static void makeSafeForCapture(HttpResponse response)
	{
		MessageBody body = response.getBody();
		// A response whose body bytes are already present, or that has no decoded content, is left
		// untouched.
		if (body != null && body.peekBytes() != null)
			return;
		
		ByteArrayBuffer content = response.getContent();
		if (content == null)
			return;
		
		HeaderSet headers = response.getHeaders();
		// The array gets one extra slot for the new Content-Length. Example: 5 headers give 6
		// slots, indexes 4 down to 0 are copied, and slot 5 gets Content-Length.
		Header[] new_headers = new Header[headers.getNumberHeaders() + 1];
		// Copy all headers, renaming Transfer-Encoding, Content-Encoding,
		// and Content-Length.
		for (int i = new_headers.length - 2; i >= 0; --i)
		{
			String name = headers.getHeaderName(i);
			HeaderID id = headers.getHeaderType(i);
			if (id == HeaderID.TRANSFER_ENCODING
					|| id == HeaderID.CONTENT_ENCODING || id == HeaderID.CONTENT_LENGTH)
				name = "X-Loadtester-Original-" + name;
			new_headers[i] = new Header(name, headers.getHeaderValue(i));
		}
		
		// Add a single uncompressed Content-Length header
		new_headers[new_headers.length-1] =
			new Header(HeaderID.CONTENT_LENGTH, String.valueOf(content.getDataLength()));
		
		response.setHeaders(new HeaderSet(new_headers));
		// Only the first getDataLength() bytes of the backing array form the body. That length
		// matches the Content-Length added above.
		response.setBody(new MessageBody(content.peekByteArray(), content.getDataLength()));
	}


	/**
     * Retrieve the intermediate responses which were intercepted because of an
     * authentication challenge, etc.
     * 
     * @return  intermediate response (maybe <code>null</code> or a collection of size 0)
     */
    public List<HttpResponse> peekInterceptedResponses()
    {
		return _intercepted_responses;
    }


    /**
     * Does this connection need to be reopened?
     *
     * @return <code>true</code> if this connection needs to be reopened
     */
	public boolean requiresReopen()
	{
		// A pending close counts as needing a reopen even while the channel is still open.
		if (_close_queued)
			return true;
		SelectableChannel chnl = _channel_handler.getChannel();
		return chnl == null || !chnl.isOpen();
	}



    public final void dumpState(PrintWriter writer, int tab_depth)
    {
		String summary = this.getClass().getSimpleName();

		BaseLogger.tabOut(tab_depth, writer);
		writer.print("--- "); writer.print(summary); writer.println(" ---");

		dumpFields(writer, tab_depth);
		_channel_handler.dumpState(writer, tab_depth+1);

		BaseLogger.tabOut(tab_depth, writer);
		writer.print("--- ");
		// The closing rule matches the length of the class name, so the header and footer lines
		// align.
		for (int i = summary.length(); i-- > 0; )
			writer.print('-');
		writer.println(" ---");
    }


    /**
     * Print the request line of a transaction to a stream.
     * 
     * @param writer  output stream
     * @param tab_depth  indentation depth
     * @param h  identifying string
     * @param txn  transaction to print (may be <code>null</code>)
     */
	protected static void dumpTransaction(PrintWriter writer, int tab_depth,
		String h, HttpTransaction txn)
	{
		BaseLogger.tabOut(tab_depth, writer);
		writer.print(h); writer.print(": ");

		RequestLine req_line = null;
		if (txn != null)
			req_line = txn.getRequest().getRequestLine();
		writer.println(req_line);
	}


	protected void dumpTransactions(PrintWriter writer, int tab_depth)
	{
		dumpTransaction(writer, tab_depth, "Current txn", _current_txn);
		dumpTransaction(writer, tab_depth, "Queued txn", _queued_txn);
	}


	protected void dumpFlags(PrintWriter writer)
	{
		writer.print("transaction: ");
		// Uppercase means the flag is set and lowercase means it is clear.
		writer.print(_request_started ? 'S' : 's');
		writer.print(_request_in_progress ? 'P' : 'p');
		writer.print(_txn_completed ? 'C' : 'c');

		writer.print(" - event: ");
		writer.print(_in_notify ? 'N' : 'n');
		writer.print(_close_queued ? 'Q' : 'q');
	}


    protected void dumpFields(PrintWriter writer, int tab_depth)
    {
    	BaseLogger.tabOut(tab_depth, writer);
    	writer.print("Address "); writer.print(_host_port);
    	if (_proxy_host_port != null)
    	{
	    	writer.print(" via ");
	    	writer.println(_proxy_host_port);
    	}
    	else
    		writer.println();

    	BaseLogger.tabOut(tab_depth, writer);
		writer.print("State: [");
		dumpFlags(writer);
		writer.println(']');

		dumpTransactions(writer, tab_depth);
    }
 
    
    
    
	public void addChannelIOListener(ChannelIOListener listener)
	{
		_channel_handler.addChannelIOListener(listener);
	}


	public void removeChannelIOListener(ChannelIOListener listener)
	{
		_channel_handler.removeChannelIOListener(listener);
	}


	/**
	 * Supply a pool of objects to use to parse common HTTP body data formats
	 * (e.g., HTML).
	 * 
	 * @param pool  the pool of body parsers
	 */
	public void setBodyParserPool(BodyParserPool pool)
	{
		_parser.setBodyParserPool(pool);
	}


	public void addResponseParserListener(ParserListener listener)
	{
		if (listener == null)
			throw new NullPointerException("listener");

		// On the first call, the direct optimizer listener is replaced by a dispatcher that still
		// includes it, so content-saving decisions keep being made.
		if (_parser_listener_target == null)
		{
			_parser_listener_target = new MethodDispatcher(ParserListener.class);
			_parser_listener_target.addTarget(_content_optimizer);

			_parser.setParserListener((ParserListener) MethodDispatcher.getImplementation(_parser_listener_target));
		}

		_parser_listener_target.addTarget(listener);
	}


	public void removeResponseParserListener(ParserListener listener)
	{
		if (_parser_listener_target != null)
			_parser_listener_target.removeTarget(listener);
	}


	public ConnectionEndPoint getEndPoint()
    {
		// Returns null before a route exists. When proxied, the route to the proxy is wrapped with
		// the origin server's host.
		ConnectionEndPoint conn = _channel_handler.getRoute();
		if (conn == null)
			return null;

		if (isProxied())
		{
			String s_host = HostHeaderParser.getHost(_host_port);
			conn = new ProxyConnectionEndPoint(s_host, conn);
		}

		return conn;
    }


    /** List of all authenticators that may intercept requests on this connection */
	private AuthenticationInterceptor[] _authenticators = NO_AUTHENTICATORS;
	/** An empty set of authenticators, used as a default value for new instances */
	protected static final AuthenticationInterceptor[] NO_AUTHENTICATORS = new AuthenticationInterceptor[0];

	/** Intermediate responses intercepted because of an authentication
	 * challenge are stored here.  (This information is required if CAN
	 * extraction is to be performed.) */
	protected List<HttpResponse> _intercepted_responses = null;

	/** Is control currently inside a notification of some sort? */
	private boolean _in_notify = false;
	/** Is a close request queued? */
	boolean _close_queued = false;

	/** Current HttpTransaction */
	protected HttpTransaction _current_txn;
	/** Next HttpTransaction */
	protected HttpTransaction _queued_txn = null;

	/** Has the parser already completed a response? */
	boolean _txn_completed = false;
	/** Is a request underway? */
	protected boolean _request_in_progress = false;
	/** Has the request started being sent? */
	protected boolean _request_started = false;

	/** The HTTP 1.1 message assembler. */
	private HttpAssembler<? super HttpRequest> _assembler = null;

	/** Is a response underway? */
	protected boolean _response_in_progress = false;

	/** The HTTP 1.1 response parser. */
	protected final Http1xResponseParser _parser = new Http1xResponseParser();
	
	/** Listener which decides, once headers are parsed, whether response content is saved */
	private final ParserListener _content_optimizer = new ParserListener()
	{
		@Override
		public void startLineParsed(StartLine start_line, byte[] line,
			int n_bytes) { }

		@Override
		public void headersComplete(HeaderSet headers, byte[] hdr_blk,
			int n_bytes)
		{
			// This runs once the headers are known and before the body is parsed, so whether body
			// content is saved is settled per response.
			_parser.setContentSavingEnabled(
				_network_context.checkSaveContentFor(_current_txn, _parser.peekResponse()));
		}

		@Override
		public void headerParsed(byte[] header, int i_value, int hdr_len) { }

		@Override
		public void bodyRawBytesParsed(ByteBuffer chunk) { }

		@Override
		public void bodyComplete(byte[] response, int n_bytes) { }
	};

	/** Collection of custom listeners to receive information from {@link #_parser} */
	private MethodDispatcher _parser_listener_target = null;

	public static boolean _debug_progress = DebugProperties.getDebugState("ServerConnectionHandler.progress");
	public static boolean _debug_show_response = DebugProperties.getDebugState("ServerConnectionHandler.showResponse");
	public static boolean _debug_show_dynamic_request = DebugProperties.getDebugState("ServerConnectionHandler.showDynamicRequest");
	public static boolean _debug_summary = DebugProperties.getDebugState("ServerConnectionHandler.summary");
}
