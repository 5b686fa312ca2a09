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
import com.dalvinia.net.DirectConnectionEndPoint;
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
 * Manages sending Http Transactions to a specific HttpServer and reading data in return.
 * Requests are sent one at a time. After the last byte of a request is sent, the object reads
 * the next response and passes all bytes to a parser.
 * <p>
 * This class does not implement any sort of socket pooling or multi-threading. All driving
 * of the sockets is done via a selector. All the user of this class needs to do is send HTTP
 * Transactions to this class.
 * <p>
 * Note: this class may be extended such that the extension handles a secure connection.
 */
public class ServerConnectionHandler
extends BaseChannelConnectionHandler
implements ConnectionState {

	/**
	 * Creates a new server connection handler
	 * @param server_host_port host address and port of Server
	 * @param proxy_host_port
	 */
	public ServerConnectionHandler(
			IOChannelRunner runner,
			NetworkContext context,
			String server_host_port,
			String proxy_host_port) {
		super();

		_host_port = server_host_port;
		_proxy_host_port = proxy_host_port;
		_network_context = context;

		// When a proxy is given, the socket goes to the proxy, but _host_port still names the
		// server for endpoint and error reporting.
		if (proxy_host_port == null) {
			this._channel_handler = createChannelHandler(runner, server_host_port);
		} else {
			this._channel_handler = createChannelHandler(runner, proxy_host_port);
		}

		/*
		 * Configure the parser
		 */
		this._parser.setPreserveRawContent(context.willPreserveRawContent());
		// The content optimizer is the parser's listener until extra listeners are added.
		this._parser.setParserListener(_content_optimizer);

		_transaction_timeout_ms = context.getSocketTimeout();

		init();
	}

	public NetworkContext getNetworkContext() {
		return _network_context;
	}

	/**
	 * This allows for custom implementations of the assembler to be used. By default,
	 * a simple assembler is created when first needed.
	 * @param assembler - value assembler
	 */
	public void setAssembler(HttpAssembler<? super HttpRequest> assembler) {
		_assembler = assembler;
	}

	public HttpAssembler<? super HttpRequest> getAssembler() {
		// The default assembler is created on first use and is kept for later requests unless
		// replaced.
		if (_assembler == null) {
			_assembler = createDefaultAssembler();
		}
		return _assembler;
	}

	protected HttpAssembler<? super HttpRequest> createDefaultAssembler() {
		return new SimpleAssembler();
	}

	boolean hasMessageToWrite() {
		// Without an assembler, or with no message or a completed one, there is nothing to send.
		return _assembler != null && _assembler.getMessage() != null && ! _assembler.isComplete();
	}

	protected BaseChannelHandler createChannelHandler(
			IOChannelRunner runner,
			String host_port) {
		String host = HostHeaderParser.getHost(host_port);
		int port = HostHeaderParser.getPort(host_port, false);

		return new BaseChannelHandler(runner, host, port, _network_context, new BaseChannelHandlerOwnerImpl());
	}

	/**
	 * @return the underlying channel handler
	 */
	public BaseChannelHandler getUnderlyingChannelHandler() {
		return _channel_handler;
	}

	/**
	 * Returns true if object is currently connected to server
	 */
	public boolean isConnected() {
		return _channel_handler.isConnected();
	}

	/**
	 * @return true if given host name port equals the host name and port given at construction time
	 */
	public boolean isHostPort(String host_port) {
		return host_port.equals(_host_port);
	}

	/**
	 * @return server host address and port.
	 */
	public String getHostPort() {
		return _host_port;
	}

	/**
	 * @return proxy host address and port.
	 */
	public String getProxyHostPort() {
		return _proxy_host_port;
	}

	/**
	 * @return false if direct, true if through proxy
	 */
	public final boolean isProxied() {
		return _proxy_host_port != null;
	}

	/**
	 * @return the response currently being parsed (if any)
	 */
	public HttpResponse peekResponse() {
		return _parser.peekResponse();
	}

	/**
	 * Prepare object for a new session
	 */
	protected void init() {
		_current_txn = null;
		_txn_completed = false;
		_request_started = false;
		_request_in_progress = false;
		_response_in_progress = false;
		_parser.reset();
		if (_intercepted_responses != null) {
			_intercepted_responses.clear();
		}
	}

	/**
	 * Handles termination of the connection due to an error. This method
	 * cleans up the state of the object and fires
	 * appropriate notifications for any currently active transaction.
	 * @param error
	 */
	protected void handleConnectionTerminated(Error error) {
		// The transaction is failed before the connection-closed notice, while it is still
		// current. The cached end point is cleared so the next connection recomputes it.
		fireTransactionFailed(_current_txn, error);
		resetConnectionAuthenticationState();
		dispatchConnectionClosed(error);
		_current_txn = null;
		_cached_end_point = null;
	}

	/**
	 * Dispatch a connection closed notification.
	 * Handles synchronization of {@link #_in_notify} flag during dispatch
	 * and supports reentrancy in the case where a listener causes a
	 * new connection to be created.
	 * @param error optional - error, if failure otherwise null
	 */
	final void dispatchConnectionClosed(Error error) {
		// The previous flag value is restored rather than cleared. A nested notification, such as
		// a listener opening a new connection, then does not end the outer one's notify state
		// early.
		boolean was_in_notify = _in_notify;
		try {
			_in_notify = true;
			_conn_listener.connectionClosed(this, error);
		} finally {
			_in_notify = was_in_notify;
		}
	}

	/**
	 * Called internally when we discover a logical inconsistency in the session
	 * due to data received or event.
	 * @param msg - error message for logs
	 * @param txn - optional - current transaction
	 */
	protected void assumptionFailed(String msg, HttpTransaction txn) {
		if (VirtualUser._debug_detail_diagnostics) {
			StringWriter buf = new StringWriter(1024);
			PrintWriter out = new PrintWriter(buf);
			out.println(msg);
			if (txn != null) {
				dumpTransaction(out, 1, "Attempted to queue transaction", txn);
			}
			dumpState(out, 1);
			ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), 2, out);
			out.close();
			msg = buf.toString();
		}
		Debug.log.out(msg);
	}

	/**
	 * Fires a transaction failed with the given error
	 */
	private void fireTransactionFailed(HttpTransaction txn, Error error) {
		// A null transaction is a no-op, so callers may pass _current_txn without checking it.
		if (txn == null) {
			return;
		}
		assert error != null;
		boolean was_in_notify = _in_notify;
		try {
			_in_notify = true;
			_txn_listener.transactionFailure(txn, this, error);
		} finally {
			_in_notify = was_in_notify;
		}
	}

	/**
	 * <b>Use with care!</b>
	 * Disconnects from server. Before calling this method you should be aware that you may be
	 * dropping a connection with requests waiting for responses. Typically this method only
	 * should be called by a pooling object any existing requests are completed.
	 */
	public void close() {
		// A queued transaction is failed even if a close is already pending, so it is never left
		// waiting on a connection that is going away.
		if (_queued_txn != null) {
			final HttpTransaction queued_txn = _queued_txn;
			_queued_txn = null;
			fireTransactionFailed(queued_txn, new ClientConnectionAbandonedError(null));
		}
		if (_close_queued) {
			return;
		}
		// Inside a listener notification the close is deferred. service() performs it once the
		// notification has unwound, so a listener never sees state torn down beneath it.
		if (_in_notify) {
			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.close() " + _channel_handler
						+ " queuing close");
			}
			_close_queued = true;
			_channel_handler.requestService();
			return;
		}
		if (_debug_progress) {
			Debug.log.out("ServerConnectionHandler.close() " + _channel_handler);
		}
		close(null);
	}

	/**
	 * Disconnects from server. If there is a currently active transaction, it will be failed
	 * with the given error.
	 * @param error optional - if non-null, causes the current transaction to fail with
	 * this error
	 */
	public void close(Error error) {
		// Whenever debug logging is on or a transaction is active, the error is made non-null.
		// This guarantees the log line below can dereference it.
		if (error == null && (_debug_progress || _current_txn != null)) {
			error = new ClientConnectionAbandonedError(null);
		}
		if (_debug_progress) {
			Debug.log.out("ServerConnectionHandler.close() " + _channel_handler.toString()
					+ ": " + error.getDescription(),
					error.getException());
		}
		Throwable exception = null;
		if (error != null) {
			exception = error.getException();
		}
		// Closing without notification keeps the channel owner's channelClosed() from also
		// running. handleConnectionTerminated() below sends the single failure and closed notices,
		// then init() clears per-session state.
		_channel_handler.closeWithoutNotification(exception);
		handleConnectionTerminated(error);
		init();
	}

	/**
	 * Notify objects involved in connection oriented authentication that
	 * a new connection is starting. These objects will reset any state associated
	 * with a previous connection.
	 */
	void resetConnectionAuthenticationState() {
		for (TransactionInterceptor auth : _interceptors) {
			auth.reset();
		}
	}

	//------------------------------------------------------------------------

	public int getBytesWritten() {
		return _channel_handler.getBytesWritten();
	}

	public void resetBytesWritten() {
		_channel_handler.resetBytesWritten();
	}

	public int getBytesRead() {
		return _channel_handler.getBytesRead();
	}

	public void resetBytesRead() {
		_channel_handler.resetBytesRead();
	}

	//------------------------------------------------------------------------

	@Override
	public String toString() {
		return _channel_handler.toString();
	}

	//------------------------------------------------------------------------

	/**
	 * Interface implementation for BaseChannelHandlerOwner
	 */
	class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner {

		//------------------------------------------------------------------------
		// BaseChannelHandlerOwner methods

		@Override
		public boolean getOutputBytes(ByteBuffer output_buffer) {

			// if nothing to write, return no bytes
			if (! hasMessageToWrite()) {
				return false;
			}

			HttpAssembler<? super HttpRequest> assembler = getAssembler();

			// The assembler is initialized lazily on the first write. Running out of data there
			// closes the connection and fails the current transaction with a VU out-of-data error.
			if (! assembler.isInitialized()) {
				try {
					assembler.init();

				} catch (OutOfDataError oode) {
					VUOutOfDataError nodata = new VUOutOfDataError(System.currentTimeMillis(), oode, -1);
					close(nodata);
					return false;
				}
			}

			// write bytes
			int bytes_written = assembler.writeBytes(output_buffer);

			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.getOutputBytes() "
						+ _channel_handler.toString()
						+ " -  # bytes written to buffer = " + bytes_written);
				if (assembler.isComplete()) {
					Debug.log.out("ServerConnectionHandler.getOutputBytes() "
							+ _channel_handler.toString()
							+ " -  the assembler has completed the request.");
				}
			}

			// check if the first byte of this request has been written.
			if (bytes_written > 0 && ! _request_started) {

				if (_debug_progress) {
					Debug.log.out("ServerConnectionHandler.getOutputBytes() "
							+ _channel_handler.toString()
							+ " - initializing the request.");
				}

				_txn_listener.requestStarted(_current_txn, ServerConnectionHandler.this);
				_request_started = true;
			}

			// check if we have written all bytes
			if (bytes_written > 0 && ! assembler.isComplete()) {
				return true;
			}

			return false;
		}

		@Override
		public void outputComplete() {
			requestCompleted();
		}

		@Override
		public void service() {
			HttpTransaction nexttxn = null;
			// A queued transaction is taken only when the handler is idle. It is detached before
			// the pending close runs, so close() does not fail it, and it is still sent
			// afterwards.
			if (_current_txn == null) {
				nexttxn = _queued_txn;
				_queued_txn = null;
			}

			if (_close_queued) {
				_close_queued = false;
				close();
			}

			if (nexttxn == null) {
				return;
			}
			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.service() " + _channel_handler.toString()
						+ " - unqueueing request: " + nexttxn.getRequest().getStartLine() );
			}

			sendRequest(nexttxn);
		}

		@Override
		public void processInputBytes(ByteBuffer input_buffer) {
			// The byte count is taken before parsing consumes the buffer, for logging and
			// bandwidth throttling.
			int bytes_read = input_buffer.remaining();
			// With no current transaction, incoming bytes are logged and discarded instead of
			// parsed, and the buffer is left with nothing remaining.
			if (_current_txn == null) {
				Debug.log.out("ServerConnectionHandler.processInputBytes() "
						+ _channel_handler.toString()
						+ " read unexpected bytes from server (" + bytes_read + " bytes):");
				Debug.log.out(Charset.defaultCharset().decode(input_buffer).toString());
				input_buffer.position(input_buffer.position() + input_buffer.remaining());
				return;

			} else if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.processInputBytes() "
						+ _channel_handler.toString() + " - "
						+ bytes_read + " bytes ready to be processed");
			}

			if (! _response_in_progress) {
				_response_in_progress = true;
				_txn_listener.responseStarted(_current_txn, ServerConnectionHandler.this);
			}

			_network_context.getIncomingBandwidthThrottle().processBytes(bytes_read);

			// give all bytes to parser
			try {
				int pos = input_buffer.position();
				_parser.parseData(input_buffer);
				if (_debug_progress) {
					Debug.log.out("ServerConnectionHandler.processInputBytes() "
							+ _channel_handler.toString() + " - parsed "
							+ (input_buffer.position() - pos) + " bytes");
				}
			} catch (ParsingException e) {
				close(new NetworkError(TextFactory.getText("NetworkError.parse_error"), e));
				return;
			}

			// if we have completed a response
			if (_parser.isComplete()) {

				// ignore 100 continue responses - keep waiting for the next response
				if (_parser.peekResponse().getStatusLine().getStatusCode() == 100) {
					_parser.reset();
					_parser.setRequestContext(_current_txn.getRequest());
				} else {
					responseCompleted();
				}
			}
		}

		/**
		 * Creates a ChannelConnection, saves it, and dispatches a "connection initiated" notification.
		 * @param channel socket that was opened
		 * @param host the DNS name of the server
		 * @param port port number of server (normally 80 or 443)
		 */
		@Override
		public void channelInitiated(SocketChannel channel, String host, int port) {
			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.channelInitiated() " + _channel_handler.toString()
						+ " - attempting to connect to " + host+":"+port);
			}
			_connection = new ChannelConnection(channel, host, port);
			_conn_listener.connectionInitiated(ServerConnectionHandler.this);
		}

		@Override
		public void channelConnectionFailed(Throwable exception) {
			Error error;
			if (exception instanceof BindException) {
				error = new NetworkError(TextFactory.getText("NetworkError.out_of_sockets"),
						exception);
			} else {
				error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect",
						new Object[]{_host_port}),
						exception);
			}

			if (_debug_progress || _debug_summary) {
				Debug.log.out("ServerConnectionHandler.channelConnectionFailed() " + _channel_handler.toString()
						+ " - connection failed: " + exception.toString());
			}

			handleConnectionTerminated(error);
		}

		@Override
		public void channelConnected(SocketChannel channel) {
			_conn_listener.connectionOpened(ServerConnectionHandler.this);
			if (_debug_progress || _debug_summary) {
				Debug.log.out("ServerConnectionHandler.channelConnected() " + _channel_handler.toString()
						+ " - connection opened to " + _connection);
			}
			// Output starts only once connected, so a request set up before the connection opened
			// is written now.
			_channel_handler.initateOutput();
		}

		@Override
		public void channelClosed(Throwable e) {

			// if handler not doing anything - do nothing
			if (_current_txn == null) {
				// With no active transaction, a close is not an error. Only the connection-closed
				// notice and state cleanup happen.
				handleConnectionTerminated(null);
				return;
			}

			Error error = null;

			// if not waiting for the end of a response
			if (! _txn_completed) {
				if (e instanceof ParsingException) {
					error = new NetworkError(TextFactory.getText("NetworkError.parse_error"), e);
					error.setLongDescription(e.getMessage());
				} else if (e instanceof java.net.SocketTimeoutException) {
					error = new NetworkError(TextFactory.getText("NetworkError.connection_timeout"), e);
				} else if (_response_in_progress) {
					// With no exception, a close during a response may mark the end of a body that
					// has no declared length. The response is accepted if its headers were
					// complete.
					if (e == null) {
						// the server may end a response by closing the connection
						if (_parser.isHeaderComplete()) {
							// finish parsing data and accept the response
							_parser.finish();
							boolean closed = shouldCloseAfterReceiving(_parser.peekResponse());
							responseCompleted();
							// a restored reissue is kept for the next connection; a response that
							// asked for the close has already reported it
							if (_current_txn != null) {
								_cached_end_point = null;
								if (! closed) {
									dispatchConnectionClosed(null);
								}
								return;
							}

						} else {
							error = new NetworkError(
									TextFactory.getText("NetworkError.connection_closed_during_request"),
									null);
						}
					} else {
						error = new NetworkError(
								TextFactory.getText("NetworkError.connection_closed_reading_response"),
								e);
					}
				} else if (_request_in_progress) {
					// If no byte of the request was written yet, the close is reported as a
					// failure to connect.
					if (_request_started) {
						error = new NetworkError(
								TextFactory.getText("NetworkError.connection_closed_writing_request"),
								e);
					} else {
						error = new NetworkError(
								TextFactory.getText("NetworkError.unable_to_connect", new Object[]{_host_port}),
								e);
					}
				} else {
					error =  new NetworkError(
							TextFactory.getText("NetworkError.connection_closed_before_request"),
							e);
				}
			}

			// Any close that carries an exception and was not classified above is still reported
			// as an error.
			if (error == null && e != null) {
				error = new NetworkError(TextFactory.getText("NetworkError.connection_closed"), e);
			}

			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.channelClosed() " + _channel_handler.toString());
				if (error != null) {
					Debug.log.out("  ERROR: " + error.getDescription());
				}
			}

			handleConnectionTerminated(error);
		}
	}

	/**
	 * Send the given request to the server.
	 * Only one request can be sent at a time; if this object is busy, the request
	 * is queued and sent once the current one has completed.
	 * @param txn
	 */
	public void sendRequest(HttpTransaction txn) {
		// check logical state
		if (_queued_txn != null) {
			assumptionFailed("ServerConnectionHandler.sendRequest() - existing request already queued",
					txn);
		}

		// validate security state
		if (txn.isSecure() ^ (this instanceof ServerConnectionHandlerSSL)) {
			Debug.log.out("ServerConnectionHandler.sendRequest() " + this
					+ " - security mismatch detected. Txn secure=" + txn.isSecure()
					+ ", handler secure=" + (this instanceof ServerConnectionHandlerSSL));
		}

		// determine whether we should queue the request
		if (mustQueueNextRequest()) {
			if (_debug_progress) {
				Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler.toString()
						+ " queueing request: " + txn.getRequest().getRequestLine());
			}
			_queued_txn = txn;
			// Inside a notification, a service callback is requested so the queued transaction is
			// picked up after the listener returns.
			if (_in_notify) {
				_channel_handler.requestService();
			}
			return;
		}
		if (_debug_progress) {
			Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler.toString() + " - "
					+ txn.getRequest().getRequestLine());
		}

		// save request for reference
		init();
		_current_txn = txn;
		_parser.setRequestContext(txn.getRequest());
		_queued_txn = null;
		_request_in_progress = true;

		// send the request
		HttpAssembler<? super HttpRequest> assembler = getAssembler();
		assembler.setMessage(_current_txn.getRequest(), txn);

		// start output and set timeout for the transaction
		_channel_handler.initateOutput();
		// The timeout applies per transaction and its counter restarts with each new request.
		// responseCompleted() sets it to 0 to turn it off while idle.
		_channel_handler.setTimeoutMilliseconds(_transaction_timeout_ms);
		_channel_handler.resetTimeoutCounter();
	}

	/**
	 * Determine whether we are working on a request or if we should queue a new
	 * transaction
	 * @return true if the next transaction must be queued, false otherwise
	 */
	protected final boolean mustQueueNextRequest() {
		return _in_notify
			|| _current_txn != null;
	}

	/**
	 * Callback invoked by write buffer
	 */
	protected void requestCompleted() {
		// This ignores completion callbacks when no request is being written, so pending counts
		// and notifications are not doubled.
		if (! _request_in_progress || _current_txn == null) {
			return;
		}

		_request_in_progress = false;
		HttpAssembler<? super HttpRequest> assembler;
		assembler = getAssembler();

		// debugging
		if (_debug_show_dynamic_request) {
			Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString() + "\n");
			Debug.log.out(String.valueOf(
					assembler.captureWrittenMessage(assembler.countHeldMessages() - 1)
					));
		} else if (_debug_progress) {
			Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString() + "\n");
			Debug.log.out(_current_txn.getRequest().toString());
		} else if (_debug_summary) {
			Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString()
					+ "\n" + "  req=" + _current_txn.getRequest().getRequestLine());
		}

		// notify client of data send
		_connection.incrementPendingTransactionCount();
		_txn_listener.requestCompleted(_current_txn, this);
	}

	/**
	 * Notify client that response processing has completed.
	 */
	private void notifyResponseCompleted() {
		if (_current_txn == null) {
			return;
		}
		_txn_completed = true;
		HttpTransaction txn = _current_txn;
		_connection.incrementCompletedTransactionCount();
		_connection.decrementPendingTransactionCount();

		// debugging
		if (_debug_progress) {
			if (_debug_show_response) {
				Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString()
						+ "\n" + txn.getRequest().getStartLine()
						+ "\n" + _parser.peekResponse().toString(true));
			} else {
				Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString()
						+ "\n" + txn.getRequest().getStartLine()
						+ "\n" + _parser.peekResponse().toString(false));
			}
		} else if (_debug_summary) {
			Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString()
					+ "\n" + "  req=" + txn.getRequest().getStartLine()
					+ "\n" + "  res=" + _parser.peekResponse().getStatusLine());
		}

		// notify client
		boolean was_in_notify = _in_notify;
		try {
			_in_notify = true;
			_txn_listener.responseCompleted(txn, this);
		} finally {
			_in_notify = was_in_notify;
		}
		// Flags are cleared only after listeners have seen the completed response.
		_response_in_progress = false;
		_current_txn = null;
	}

	/**
	 * Implementation of ConnectionState#getAuthenticator(HttpAuthenticationType)
	 */
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
		for (TransactionInterceptor intercept : _interceptors) {
			if (intercept instanceof AuthenticationInterceptor) {
				AuthenticationInterceptor auth = (AuthenticationInterceptor) intercept;
				if (auth.getType() == type) {
					return auth;
				}
			}
		}
		return null;
	}

	/**
	 * For internal use only
	 * @param intercept
	 */
	@Deprecated
	public void addInterceptor(TransactionInterceptor intercept) {
		_interceptors = ArrayUtils.addTo(_interceptors, intercept);
	}

	/**
	 * Add an authentication interceptor. For each authentication type (e.g. NTLM, Basic, Digest),
	 * there may be only one interceptor added.
	 * @param intercept authentication interceptor
	 * @throws IllegalStateException if an authenticator with the same type as the interceptor
	 * has already been added.
	 * @see #getAuthenticator(HttpAuthenticationType).
	 */
	public void addAuthenticator(AuthenticationInterceptor intercept) {
		// Only one authenticator per type is allowed, because getAuthenticator() returns the first
		// match.
		if (getAuthenticator(intercept.getType()) != null) {
			throw new IllegalStateException("authentication type already initialized");
		}
		_interceptors = ArrayUtils.addTo(_interceptors, intercept);
	}

	/**
	 * Callback invoked by read buffer
	 */
	protected void responseCompleted() {

		// if we are doing authentication, verify response
		for (TransactionInterceptor auth : _interceptors) {
			if (checkReissueRequest(auth)) {
				return;
			}
		}

		// save last response reference, and notify client
		notifyResponseCompleted();

		// close connection if server specifies it
		boolean close = shouldCloseAfterReceiving(_parser.peekResponse());
		if (close) {
			_channel_handler.close(null);
		}

		// turn off network timeout
		_channel_handler.setTimeoutMilliseconds(0L);
	}

	/**
	 * Determine if we should close the connection because of detecting either a
	 * "Connection: close" or HTTP 1.0 without the "Connection: keep-alive" header.
	 * @param response
	 * @return true if connection should be closed, false otherwise
	 */
	protected boolean shouldCloseAfterReceiving(HttpResponse response) {
		return _connection.checkConnectionClose(response);
	}

	/**
	 * Lets an interceptor examine the current response. If the interceptor asks for the
	 * request to be reissued, the request is resent on this connection and true is returned.
	 * @param interceptor interceptor to invoke for this operation
	 * @return true if the response was handled (request reissued or transaction failed),
	 * false if the response should be processed normally.
	 */
	protected boolean checkReissueRequest(TransactionInterceptor interceptor) {
		HttpTransaction resend_txn = null;
		HttpAssembler<? super HttpRequest> resend_assembler = null;
		HttpResponse response = _parser.peekResponse();
		try {
			// ask the interceptor whether the request must be reissued. If not,
			// normal response processing completes the transaction.
			if (! interceptor.reissueRequest(response)) {
				return false;
			}

			// debug
			if (_debug_progress || _debug_summary) {
				if (_debug_show_response) {
					Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request"
							+ " for transaction " + _current_txn.getRequest()
							+ "\n" + response);
				} else {
					Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request"
							+ " for transaction " + _current_txn.getRequest());
				}
			}

			// The assembler is detached from the handler and reattached only when the request is
			// resent. While detached, hasMessageToWrite() is false, so nothing is written. Keeping
			// the same instance lets captureContent later read every message it wrote.
			resend_txn = _current_txn;
			resend_assembler = _assembler;
			_assembler = null;

			// if first authentication, create list for authenticate responses
			if (_intercepted_responses == null) {
				_intercepted_responses = new ArrayList<HttpResponse>(3);
			}

			// save the reference to the auth response
			_intercepted_responses.add(HttpResponseFactory.cloneResponse(response));

		} catch (OutOfDataError oode) {
			VUOutOfDataError nodata = new VUOutOfDataError(System.currentTimeMillis(), oode, -1);
			fireTransactionFailed(_current_txn, nodata);

		} catch (TransactionInterceptException tie) {
			// debug
			if (_debug_progress || _debug_summary) {
				if (_debug_show_response) {
					Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing"
							+ " response from server: req=" + _current_txn.getRequest()
							+ "\nresponse=" + response);
				} else {
					Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing"
							+ " response from server: req=" + _current_txn.getRequest()
							+ "\nresponse status=" + response.getStatusLine());
				}
			}

			// add error info to exception.
			AuthenticationError autherr = new AuthenticationError(System.currentTimeMillis(), tie, -1);
			captureContent(autherr);

			HttpTransaction[] intercepts = autherr.getTransactionChain();
			if (intercepts != null && intercepts.length > 1) {
				HttpRequest lastrequest = intercepts[intercepts.length - 1].getRequest();
				if (lastrequest != null) {
					autherr.setRequest(lastrequest);
				}
			}

			// error allowing interceptors to process/grab content
			fireTransactionFailed(_current_txn, autherr);
		}
		// Every path that gets here counts the transaction as completed and clears it, including
		// the failure paths above. So a failed interception also returns true, and
		// responseCompleted() skips normal completion.
		_connection.incrementCompletedTransactionCount();
		_connection.decrementPendingTransactionCount();
		_response_in_progress = false;
		_txn_completed = true;
		// _current_txn is cleared before any close, so callbacks raised by the close see an idle
		// handler. It is restored below only for a reissue.
		_current_txn = null;

		// if server sent "Connection:close" then close connection now
		boolean close = shouldCloseAfterReceiving(response);
		if (close) {
			if (resend_txn != null) {
				// When a reissue is pending, the channel is closed without the owner's
				// channelClosed callback, which would classify the close and fail the transaction.
				// Listeners still get a connection-closed notice.
				_channel_handler.closeWithoutNotification(null);
				_cached_end_point = null;
				dispatchConnectionClosed(null);

			} else { // no resend - close with notification
				_channel_handler.close(null);
			}
		}

		/*
		 * Resend request that returned authentication response
		 */
		if (resend_txn != null) {
			_txn_listener.transactionRestartedForCAN(resend_txn, this);

			/*
			 * Reset parser - responses are run together when the server does not call "close()". This
			 * happens when we do allow a connection to persist with hope of re-sending the next request
			 * on the same connection.
			 */
			_parser.reset();
			_parser.setRequestContext(resend_txn.getRequest());

			/*
			 * Reset flags (response processed already - but need to complete processing
			 * before we clear the flags);
			 */
			_txn_completed = false;
			_request_in_progress = true;
			_request_started = false;

			/*
			 * Set up object and kick start output
			 */
			_current_txn = resend_txn;
			_assembler = resend_assembler;
			_channel_handler.initateOutput();

		} else {

			// turn off timeout
			_channel_handler.setTimeoutMilliseconds(0L);
		}
		return true;
	}

	/**
	 * After an error has occurred, send information about the transaction to the error to be saved
	 * by the error (if the error is capturing content).
	 * @param error
	 */
	public void captureContent(PlaybackError error) {
		// save data regardless of status code (unless specified not to save response)
		HttpRequest baserequest = (HttpRequest) _assembler.captureWrittenMessage(0);
		error.setRequest(baserequest);

		HttpResponse lastresponse = _parser.getResponseCopy();
		if (lastresponse != null) {
			makeSafeForCapture(lastresponse);
			error.setResponse(lastresponse);
		}

		int transactions = 0;
		if (_intercepted_responses != null) {
			transactions = Math.max(_intercepted_responses.size() + 1,
					_assembler.countHeldMessages()
			);
		}
		// A chain is only built for two or more exchanges, and that count can only reach 2 when
		// _intercepted_responses is non-null, so the loop below may index it directly.
		if (transactions >= 2) {
			HttpTransaction[] transactionchain = new HttpTransaction[transactions];
			do {
				transactions--;
				HttpTransaction txn = new HttpTransaction();
				txn.setSecure(this instanceof ServerConnectionHandlerSSL);
				// The chain has max(intercepted responses + 1, held messages) entries and is
				// filled from the last index down. With two intercepted responses and three held
				// messages, entry 0 pairs the base request with intercepted response 0, entry 1
				// pairs message 1 with intercepted response 1, and entry 2 pairs message 2 with
				// the final parsed response.
				if (transactions == 0) {
					txn.setRequest(baserequest);
				} else {
					txn.setRequest((HttpRequest) _assembler.captureWrittenMessage(transactions));
				}
				if (transactions < _intercepted_responses.size()) {
					HttpResponse response = _intercepted_responses.get(transactions);
					makeSafeForCapture(response);
					txn.setResponse(response);
				} else if (transactions == transactionchain.length - 1) {
					txn.setResponse(lastresponse);
				}
				transactionchain[transactions] = txn;
			} while (transactions > 0);

			error.setTransactionChain(transactionchain);
		}
	}

	/**
	 * Prepares the given response for capture either to disk or in memory. Essentially
	 * this method converts a dynamically encoded response to a preserved content model,
	 * and prunes header information accordingly.
	 * @param response response to be updated in-line
	 */
	private static void makeSafeForCapture(HttpResponse response) {

		// check for pre-recorded data, if so, we can store it directly
		MessageBody body = response.getBody();
		// A body that already holds raw bytes can be stored as is.
		if (body != null && body.peekBytes() != null) {
			return;
		}

		// check for preserved content
		ByteArrayBuffer content = response.getContent();
		if (content == null) {
			return; // nothing to do here
		}

		// start writing headers
		HeaderSet old_headers = response.getHeaders();
		// The new header array has one extra slot for a Content-Length describing the stored
		// content. With 3 headers, indexes 2..0 are copied and index 3 gets the new length.
		Header[] new_headers = new Header[old_headers.getNumberHeaders() + 1];

		for (int idx = new_headers.length - 2; idx >= 0; idx--) {
			String name = old_headers.getHeaderName(idx);
			HeaderID hid = old_headers.getHeaderType(idx);
			if (hid == HeaderID.TRANSFER_ENCODING
					|| hid == HeaderID.CONTENT_ENCODING
					|| hid == HeaderID.CONTENT_LENGTH) {
				// Framing and encoding headers are kept under a renamed name so they no longer
				// apply to the stored body, whose length the appended Content-Length gives.
				name = "X-Loadtester-Original-" + name;
			}
			new_headers[idx] = new Header(name, old_headers.getHeaderValue(idx));
		}
		new_headers[new_headers.length - 1] = new Header(HeaderID.CONTENT_LENGTH,
				String.valueOf(content.getDataLength()));

		// save new headers
		response.setHeaders(new HeaderSet(new_headers));
		response.setBody(new MessageBody(content.peekByteArray(), content.getDataLength()));
	}

	/**
	 * Return responses intercepted by this object.
	 * @return list of responses, or null if none.
	 */
	public List<HttpResponse> peekInterceptedResponses() {
		return _intercepted_responses;
	}

	/**
	 * Determine if the connection must be reopened by the parent collection
	 * @return true if reconnection is required, false otherwise
	 */
	public boolean requiresReopen() {
		// A close deferred during a notification counts as needing a reopen even though the
		// channel may still be open.
		if (_close_queued) {
			return true;
		}
		SelectableChannel channel = _channel_handler.getChannel();
		return channel == null
			|| ! channel.isOpen();
	}

	public boolean isSecured() {
		return false;
	}

	//------------------------------------------------------------------------

	/**
	 * Dump the state of the object - used for diagnostics
	 */
	public final void dumpState(PrintWriter out, int tabs) {
		String name = getClass().getSimpleName();

		BaseLogger.tabOut(tabs, out);
		out.print("--- ");
		out.print(name);
		out.println(" ---");

		dumpFields(out, tabs);
		_channel_handler.dumpState(out, tabs + 1);

		BaseLogger.tabOut(tabs, out);
		out.print("--- ");
		// The footer prints as many dashes as the class name has characters, so it lines up with
		// the header.
		int dashes = name.length();
		while (dashes-- > 0) {
			out.print('-');
		}
		out.println(" ---");
	}

	/**
	 * Utility method for use in state dumps
	 * @param out use to write to
	 * @param tabs tab level
	 * @param prefix text to display (label)
	 * @param txn transaction to display (may be null)
	 */
	protected static void dumpTransaction(PrintWriter out, int tabs, String prefix, HttpTransaction txn) {
		BaseLogger.tabOut(tabs, out);
		out.print(prefix);
		out.print(": ");
		RequestLine rql = null;
		if (txn != null) {
			rql = txn.getRequest().getRequestLine();
		}
		out.println(rql);
	}

	/**
	 * Dumps current and queued transactions
	 * @param out write stream
	 * @param tabs tab level
	 */
	protected void dumpTransactions(PrintWriter out, int tabs) {
		dumpTransaction(out, tabs, "Current txn", _current_txn);
		dumpTransaction(out, tabs, "Queued txn", _queued_txn);
	}

	/**
	 * Dumps state flags
	 * @param out print stream for output
	 */
	protected void dumpFlags(PrintWriter out) {
		out.print("transaction: ");
		out.print(_request_started ? 'S' : 's');
		out.print(_request_in_progress ? 'P' : 'p');
		out.print(_txn_completed ? 'C' : 'c');

		out.print(" - event: ");
		out.print(_in_notify ? 'N' : 'n');
		out.print(_close_queued ? 'Q' : 'q');
	}

	/**
	 * Dumps common fields (does not include channel handler)
	 */
	protected void dumpFields(PrintWriter out, int tabs) {
		BaseLogger.tabOut(tabs, out);
		out.print("Address ");
		out.print(_host_port);
		if (_proxy_host_port != null) {
			out.print(" via ");
			out.println(_proxy_host_port);
		} else {
			out.println();
		}

		BaseLogger.tabOut(tabs, out);
		out.print("State: [");
		dumpFlags(out);
		out.println(']');
		dumpTransactions(out, tabs);
	}

	//------------------------------------------------------------------------

	/**
	 * Adds a listener to the underlying channel handler
	 * @param listener
	 */
	public void addChannelIOListener(ChannelIOListener listener) {
		_channel_handler.addChannelIOListener(listener);
	}

    //------------------------------------------------------------------------

	public void removeChannelIOListener(ChannelIOListener listener) {
		_channel_handler.removeChannelIOListener(listener);
	}

	/**
     * Specify an object for supplying/reusing body parser objects when parsing multiple
     * messages over a long period of time.
     * @param body_parser_pool parser pool, or null to have parser created
     * as needed
     */
    public void setBodyParserPool(BodyParserPool body_parser_pool) {
    	_parser.setBodyParserPool(body_parser_pool);
    }

	/**
	 * Add a ParserListener for the response parser. Caution must be used; removing
	 * the content optimizer as the last listener will result in undefined behavior.
	 * @param listener parser listener to add
	 */
	public void addResponseParserListener(ParserListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		// The dispatcher is created on first use with the content optimizer as its first target.
		// It replaces the direct listener set in the constructor, so content saving keeps working.
		if (_parser_listener_target == null) {
			_parser_listener_target = new MethodDispatcher(ParserListener.class);
			_parser_listener_target.addTarget(_content_optimizer);
			_parser.setParserListener(
					(ParserListener) MethodDispatcher.getImplementation(_parser_listener_target));
		}
		_parser_listener_target.addTarget(listener);
	}

	public void removeResponseParserListener(ParserListener listener) {
		if (_parser_listener_target != null) {
			_parser_listener_target.removeTarget(listener);
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Get the endpoint - reuses the endpoint reference while connected for efficiency
	 * @return end point reference guaranteed to be the same value while
	 * socket is still connected.
	 */
	public ConnectionEndPoint getEndPoint() {

		// check if we need to recompute the end point for a new connection
		if (_cached_end_point == null) {
			// The end point is cached until the connection terminates. Through a proxy it wraps
			// the direct end point with the server's host name.
			DirectConnectionEndPoint direct_endpoint = _channel_handler.getEndPoint();
			if (direct_endpoint == null) {
				return null;
			} else if (isProxied()) {
				String host_name = HostHeaderParser.getHost(_host_port);
				_cached_end_point = new ProxyConnectionEndPoint(host_name, direct_endpoint);
			} else {
				_cached_end_point = direct_endpoint;
			}
		}

		return _cached_end_point;
	}

    //------------------------------------------------------------------------

	/** server host address and port */
	protected final String _host_port;

	/** proxy host address and port (if used) */
	private final String _proxy_host_port;

	/**
	 * The shared empty array lets loops over interceptors run without null checks.
	 */
	private TransactionInterceptor[] _interceptors = NO_INTERCEPTORS;
	private static final TransactionInterceptor[] NO_INTERCEPTORS = new TransactionInterceptor[0];

	/** saved responses for authentication handling, or the like */
	protected List<HttpResponse> _intercepted_responses = null;

	/** Current end point associated with connection, or null if not connected */
	private ConnectionEndPoint _cached_end_point;

	/** Flag for preventing notification recursion */
	private boolean _in_notify = false;

	/** Flag set when close() called during _in_notify == true. */
	boolean _close_queued = false;

	/** Current request being sent and corresponding response parsed */
	protected HttpTransaction _current_txn;

	/** Next request to be sent (null if none currently queued) */
	protected HttpTransaction _queued_txn = null;

	/** True when current request processing is completed */
	boolean _txn_completed = false;

	/** True when current request is being sent in progress */
	protected boolean _request_in_progress = false;

	/** True when sending of the current request has started */
	protected boolean _request_started = false;

	/** Assembler writing the request to the server */
	private HttpAssembler<? super HttpRequest> _assembler = null;

	/** True when current response is in progress of being received */
	protected boolean _response_in_progress = false;

	/** Message parser parses response from Server */
	protected final Http1xResponseParser _parser = new Http1xResponseParser();

	/** Parser listener that implements the content optimization feature */
	private final ParserListener _content_optimizer = new ParserListener() {

		@Override
		public void startLineParsed(StartLine startline, byte[] data, int length) {
		}

		@Override
		public void headersComplete(HeaderSet headers, byte[] data, int length) {
			// Whether to save the body is decided per response once headers are known, using the
			// current transaction.
			_parser.setContentSavingEnabled(_network_context.checkSaveContentFor(
					_current_txn, _parser.peekResponse()
			));
		}

		@Override
		public void headerParsed(byte[] data, int start, int length) {
		}

		@Override
		public void bodyRawBytesParsed(ByteBuffer buffer) {
		}

		@Override
		public void bodyComplete(byte[] data, int length) {
		}

	};

	/** Handler for network interactions */
	protected final BaseChannelHandler _channel_handler;

	/** Dispatches parser events to the content optimizer and added parser listeners */
	private MethodDispatcher _parser_listener_target = null;

	/** Timeout for transactions */
	private final long _transaction_timeout_ms;

	/** Context in which this connection is being used (VU, handler, etc.) */
	protected final NetworkContext _network_context;

	//------------------------------------------------------------------------

	/** <code>true</code> to enable request/response state change notification */
	public static boolean _debug_progress = DebugProperties.getDebugState(
			"ServerConnectionHandler.progress");

	/** <code>true</code> to enable response dump notification */
	public static boolean _debug_show_response = DebugProperties.getDebugState(
			"ServerConnectionHandler.showResponse");

	/** <code>true</code> to enable dynamic request dump notification */
	public static boolean _debug_show_dynamic_request = DebugProperties.getDebugState(
			"ServerConnectionHandler.showDynamicRequest");

	/** <code>true</code> to enable request/response summary state notification */
	public static boolean _debug_summary = DebugProperties.getDebugState(
			"ServerConnectionHandler.summary");

}
