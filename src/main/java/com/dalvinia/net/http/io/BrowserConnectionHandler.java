package com.dalvinia.net.http.io;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.HttpRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class handles a single connection with a browser for communication.
 * <br /><br />
 * When we receive bytes, we pass them onto a parser until a request has been parsed.
 * When the parsing is complete, the request is associated with the current HttpTransaction
 * and the transaction is given to the transaction listener.
 * When several consecutive requests are received, they are all queued and only one is associated
 * with a transaction.
 * <br /><br />
 * The response is handed to this handler with {@link #sendResponse(HttpTransaction)}. Once the
 * response is sent, the transaction will have the response associated with it.
 * <br /><br />
 * When it is determined that there are no more requests to process, the
 * BrowserConnectionHandler is "closed".
 *
 */
public abstract class BrowserConnectionHandler extends BaseChannelConnectionHandler
{
	/**
	 * Handles one browser connection. Requests are parsed into transactions, and later pipelined
	 * requests wait in a queue until the current response completes.
	 */
	public BrowserConnectionHandler(IOChannelRunner runner, ChannelConnection connection)
	{
		// reset() clears _connection, so it must run before the fields below are assigned.
		reset();
		_runner = runner;
		_connection = connection;
		_channel_handler = createChannelHandler(runner, connection.getChannel());
		if (_debug_progress)
			Debug.log.out("BrowserConnectionHandler() " + _channel_handler.toString() + " - connection=" + _connection);
	}

	/**
	 * Method can be overriden to replace the channel handler creation.
	 */
	protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel)
	{
		// The owner is an inner class, so channel callbacks act on this handler's transaction and
		// parser state.
		return(new BaseChannelHandler(runner, channel, new BaseChannelHandlerOwnerImpl()));
	}

	/**
	 * Closes the underlying channel and stops any activity involving it.
	 *
	 */
	public void close(com.aldelix.util.Error error)
	{
		// Kept so that a later handleClose given no error still reports this one.
		_error = error;

		if (error == null)
			_channel_handler.close(null);
		else
			_channel_handler.close(error.getException());
	}

	/**
	 * Allows to determine if the connection is secured.
	 */
	public boolean isSecured()
	{
		if (_channel_handler instanceof BaseChannelHandlerSSL)
			if (((BaseChannelHandlerSSL)_channel_handler).isSecured())
				return(true);

		return(false);
	}

	/**
	 * Reports a failure of the current transaction, if any, and notifies
	 * the connection listener that the connection has been closed.
	 */
	public void handleClose(com.aldelix.util.Error error)
	{
		// The channel handler tells its owner once, and only if the channel was connected or
		// connecting before it closed it (the channel is already closed here).
		if (_connection == null)
			return;

		if (error != null)
			_error = error;

		if (_debug_progress)
		{
			Debug.log.out("BrowserConnectionHandler.close() " + _channel_handler.toString());
			if (_error != null)
				Debug.log.out("  ERROR: " + _error.getDescription());
		}

		// A transaction in progress is always failed with an error. A generic one is made if none
		// was given.
		if (_current_txn != null && _error == null)
			_error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), null);

		if (_current_txn != null)
			_txn_listener.transactionFailure(_current_txn, this, _error);

		_conn_listener.connectionClosed(this, _error);
	}

	/**
	 * Called when the IOChannelHandler notifies us that all data
	 * to be written to the channel has been written.
	 *
	 */
	protected abstract void handleOutputComplete();

	private void reset()
	{
		_parser.reset();
		_current_txn = null;
		_connection = null;
		_error = null;
		_must_close_after_response = false;
		_queued_requests.clear();
	}

	public IOChannelHandler getIOChannelHandler()
	{
		return(_channel_handler);
	}

	class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner
	{

		/**
		 * Returns false when there is no response to write. Otherwise it starts the response if
		 * needed, fills the buffer, and returns whether more data remains.
		 */
		public boolean getOutputBytes(ByteBuffer output_bytes)
		{
			if (!haveResponseToWrite())
				return false;

			if (_debug_progress)
				Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - will try to write something.");

			if (!responseInProgress())
			{
				startResponse();
				if (_debug_progress)
					Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - starting the response.");
				_txn_listener.requestStarted(_current_txn, BrowserConnectionHandler.this);
			}

			fillOutputBuffer(output_bytes);

			return haveDataToWrite();

		}

		public void outputComplete()
		{
			handleOutputComplete();
		}

		public void service()
		{
		}

		public void channelInitiated(SocketChannel channel, String host, int port)
		{
		}

		public void channelConnected(SocketChannel channel)
		{
		}

		public void channelConnectionFailed(Throwable e)
		{
		}

		public void processInputBytes(ByteBuffer buf)
		{
			if (_debug_progress)
				Debug.log.out("BrowserConnectionHandler.processInputBytes() " + _channel_handler.toString() + " - " + buf.remaining() + " bytes ready to be processed");

			// The transaction is created on the first bytes, before the request is fully parsed,
			// so listeners see requestStarted early.
			if (_current_txn == null)
				startNewTransaction();

			// One read may hold several requests. Each completed request resets the parser, and
			// parsing continues on the remaining bytes.
			while (buf.hasRemaining())
			{
				try
				{
					_parser.parseData(buf);
				}
				catch (ParsingException pe)
				{
					close(new NetworkError(TextFactory.getText("NetworkError.parse_error_browser"), pe));
					// After a parse error the rest of the buffer is dropped and the connection is
					// closed.
					return;
				}

				if (_parser.isComplete())
					requestCompleted();
			}
		}

		public void channelClosed(Throwable e)
		{
			// An error is reported only if a transaction was interrupted. A close while idle
			// passes null.
			if (_current_txn != null)
			{
				com.aldelix.util.Error error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), e);
				handleClose(error);
			}
			else
			{
				handleClose(null);
			}
		}
	}

	/**
	 * Transfers the request data from the parser to a new request instance and
	 * submits it to the transaction listener, or queues it if the current
	 * transaction already has a request.
	 *
	 */
	protected void requestCompleted()
	{
		// Copied before reset() because reset clears the parser's request state.
		HttpRequest request = _parser.getRequestCopy();
		_parser.reset();

		// The current transaction may be null here
		if (_current_txn == null)
			startNewTransaction();

		// Only one request per transaction is submitted at a time. Later ones are queued until
		// responseCompleted runs.
		if (_current_txn.getRequest() == null)
		{
			_current_txn.setRequest(request);
			submitCurrentRequest();
		}
		else
		{
			_queued_requests.add(request);
		}
	}

	/**
	 * Notifies the transaction listener that the
	 * request within the current transaction is
	 * ready to be sent to the corresponding server.
	 * <br><br>
	 * This method updates the connection statistics
	 * by increment the pending transaction count.
	 *
	 */
	private void submitCurrentRequest()
	{
		// Paired with the decrement in responseCompleted.
		_connection.incrementPendingTransactionCount();
		if (_debug_progress)
			Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n" + _current_txn.getRequest());
		if (_debug_summary)
			Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n  req=" + _current_txn.getRequest().getRequestLine());

		_txn_listener.requestCompleted(_current_txn, this);
	}

	/**
	 * Creates a new transaction instance, marks whether it is secure
	 * and notifies the transaction listener that a request has started.
	 *
	 */
	void startNewTransaction()
	{
		_current_txn = new HttpTransaction();
		_current_txn.setSecure(isSecured());
		_txn_listener.requestStarted(_current_txn, this);
	}

	/**
	 * Tests if data is ready to be sent back to the
	 * browser. In other words, if the response by this point
	 * has filled all the required headers and has written enough
	 * data such that it has to be sent, this method returns true.
	 */
	protected abstract boolean haveDataToWrite();

	/**
	 * Tests if a response is being sent back to the browser.
	 *
	 * @return true if a response is ready to be written.
	 */
	protected abstract boolean haveResponseToWrite();

	/**
	 * Indicates that the response has been given to us and it is
	 * now time to handle the response.
	 *
	 */
	protected abstract void startResponse();

	/**
	 * Indicates if the current response has already been started or if
	 * it is still awaiting some initial data.
	 */
	protected abstract boolean responseInProgress();

	/**
	 * Fills the provided byte buffer with any data we may
	 * have to send back to the browser.
	 *
	 * @param buf the buffer to fill with any data we have.
	 */
	protected abstract int fillOutputBuffer(ByteBuffer buf);

	/**
	 * Finishes the current transaction: updates the connection statistics,
	 * notifies the transaction listener, closes the connection if required
	 * and otherwise submits the next queued request, if any.
	 *
	 */
	protected void responseCompleted()
	{
		// Nothing to do without a current transaction
		if (_current_txn == null)
			return;

		// Captured before the listener runs, so a switch to a secured channel during this
		// transaction can be detected below.
		boolean wassecure = isSecured();
		HttpTransaction txn = _current_txn;
		// Cleared before notifying, so calls made from the listener see no current transaction.
		_current_txn = null;

		if (_debug_progress)
		{
			if (txn.getResponse() == null)
				Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine());
			else
				if (_debug_show_response)
					Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" + txn.getResponse().toString(true));
				else
					Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" + txn.getResponse().toString(false));
		}

		_connection.incrementCompletedTransactionCount();
		_connection.decrementPendingTransactionCount();

		_txn_listener.responseCompleted(txn, this);

		HttpResponse response = txn.getResponse();
		// The listener has already been told. With no response, the connection is neither closed
		// nor advanced to a queued request.
		if (response == null)
		{
			Debug.log.out("BrowserConnectionHandler.responseCompleted() - ", new Exception());
			return;
		}

		boolean can_close = false;

		// A close requested through finishResponseAndClose, or a response whose end is marked by
		// closing, always closes the connection.
		if (_must_close_after_response || response.isTerminatedByClose())
		{
			if(_debug_progress)
				Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - closing connection with browser as required by the response headers.");

			close(null);
			can_close = true;
		}
		else
		{
			// A connection that became secured during this transaction is kept open
			if (wassecure || !isSecured())
			{
				can_close = _connection.checkConnectionClose(response);
				if(_debug_progress && can_close)
					Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - closing connection with browser as determined by the connection.");
			}
		}

		// Check if we need to send a queued request
		if (can_close)
		{
			if(_debug_progress && !_queued_requests.isEmpty())
				Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - close cancelled " + _queued_requests.size() + " queued requests");

			// Queued requests are discarded when closing; they never reach the listener.
			_queued_requests.clear();
		}
		else
		{
			// Otherwise the next pipelined request, if any, becomes the new current transaction.
			HttpRequest request = _queued_requests.poll();
			if (request != null)
			{
				startNewTransaction();
				_current_txn.setRequest(request);
				submitCurrentRequest();
			}
		}
	}

	//
	// Sets the response on the current transaction and starts writing it to the browser.
	//
	public void sendResponse(HttpTransaction txn)
	{
		// Without a current transaction, the response is ignored. The response is copied onto
		// _current_txn, not onto txn itself.
		if (_current_txn == null)
			return;

		if (_debug_progress || _debug_summary)
			Debug.log.out("BrowserConnectionHandler.sendResponse() " + _channel_handler.toString() + "\n  req=" + txn.getRequest().getRequestLine() + "\n  res=" + txn.getResponse().getStatusLine());

		_current_txn.setResponse(txn.getResponse());
		_channel_handler.initateOutput();
	}

	protected HeaderSet addProxySupportHeader(HeaderSet parsed)
	{
		// Marks that the browser was offered session-based authentication, so a server close will
		// also close this side.
		_respect_session_authentication = true;
		return(new HeaderSet(ArrayUtils.addTo(parsed.getHeaders(), new Header(HeaderID.PROXY_SUPPORT, "Session-Based-Authentication"))));
	}

	public void serverConnectionInitiated(ServerConnectionHandler serv)
	{
		// Do nothing
	}

	public void serverConnectionClosed()
	{
		// Only connections that got the proxy-support header follow the server's close.
		if (!_respect_session_authentication)
		{
			return;
		}

		finishResponseAndClose();
	}

	/**
	 * Use this method when you know that you want to close the
	 * connection after you have sent the response.
	 */
	public void finishResponseAndClose()
	{
		// If a response is still being written, the close is deferred until responseCompleted,
		// which checks the flag.
		if (this.haveDataToWrite() || responseInProgress())
		{
			_must_close_after_response = true;
		}
		else
		{
			close(null);
		}
	}

	@Override
	public void setConnection(ChannelConnection connection)
	{
		// Close whatever existing state we are in
		this.close(null);

		// Reset our state
		this.reset();

		// Update our connection
		super.setConnection(connection);

		// A fresh channel handler is made for the new channel. The old one is not reused.
		_channel_handler = createChannelHandler(_runner, connection.getChannel());
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(this.getClass().getSimpleName());

		if (_channel_handler != null)
			buf.append(_channel_handler.toString());
		else
		{
			// With no channel handler, the identity hash tells instances apart.
			buf.append('@');
			buf.append(Integer.toHexString(System.identityHashCode(this)));
		}

		return(buf.toString());
	}

	private final Queue<HttpRequest> _queued_requests = new LinkedList<HttpRequest>();
	private IOChannelRunner _runner;
	protected BaseChannelHandler _channel_handler;
	protected HttpRequestParser _parser = new Http1xRequestParser();
	protected HttpTransaction _current_txn;
	private boolean _respect_session_authentication = false;
	private boolean _must_close_after_response = false;
	private com.aldelix.util.Error _error;

	public static boolean _debug_progress = DebugProperties.getDebugState("BrowserConnectionHandler.progress");
	public static boolean _debug_summary = DebugProperties.getDebugState("BrowserConnectionHandler.summary");
	public static boolean _debug_show_response = DebugProperties.getDebugState("BrowserConnectionHandler.showResponse");
}
