package com.dalvinia.net.http.io;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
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

public abstract class BrowserConnectionHandler extends BaseChannelConnectionHandler
{
    public BrowserConnectionHandler(IOChannelRunner runner, ChannelConnection connection)
    {
        // reset() must run first because it clears _connection; running it later would wipe the
        // connection set below.
        reset();
        _runner = runner;
        _connection = connection;
        // This needs the connection's channel, so it comes after the assignment. Its owner is an
        // inner class, so channel events call back into this handler.
        _channel_handler = createChannelHandler(runner, connection.getChannel());

        if (_debug_progress)
        {
            Debug.log.out("BrowserConnectionHandler() " +  _channel_handler.toString() + " - connection=" + _connection);
        }
    }

    /**
     * This is called from the constructor, so an override runs before the subclass's own fields
     * are initialized.
     */
    protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel)
    {
        return new BaseChannelHandler(runner, channel, new BaseChannelHandlerOwnerImpl());
    }

    /**
     * Closes the channel in an orderly fashion.
     */
    public void close(Error error)
    {
        // Update the error code.
        _error = error;

        // A null error means a clean close; otherwise its exception is passed down. _error is
        // recorded first so handleClose can report it.
        if (error == null)
        {
            _channel_handler.close(null);
        }
        else
        {
            _channel_handler.close(error.getException());
        }
    }

    /**
     * Determines whether the channel is secured by SSL.
     */
    public boolean isSecured()
    {
        // This is false unless the handler is an SSL handler that reports itself secured.
        return ((_channel_handler instanceof BaseChannelHandlerSSL) && ((BaseChannelHandlerSSL)_channel_handler).isSecured());
    }

    /**
     * Handle closing.
     *
     * @param cause
     *            The error leading to the closure.
     */
    public void handleClose(Error cause)
    {
        // The channel is already closed here; the channel handler calls this once, and only if the
        // channel was connected or connecting.
        if (_connection == null)
        {
            return;
        }

        // Register the closing error, if there is one.
        if (cause != null)
        {
            _error = cause;
        }

        if (_debug_progress)
        {
            // Out the close message to the log.
            Debug.log.out("BrowserConnectionHandler.close() " + _channel_handler.toString());

            if (_error != null)
            {
                Debug.log.out("  ERROR: " + _error.getDescription());
            }
        }

        // If we are currently processing something and have no error, then we
        // should inform the client that it has failed.
        if ((_current_txn != null) && (_error == null))
        {
            // An in-flight transaction is always reported as failed, with a generic closed error
            // when no cause was given.
            _error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), null);
        }

        // The transaction failure is reported before connectionClosed, so listeners see it while
        // the connection is still registered.
        if (_current_txn != null)
        {
            // Report the failure of the current transaction.
            _txn_listener.transactionFailure(_current_txn, this, _error);
        }

        // Register for close.
        _conn_listener.connectionClosed(this, _error);
    }

    /**
     * Allows the subclass to process the end of the response operation.
     */
    protected abstract void handleOutputComplete();

    /**
     * Prepare internals for another connection.
     */
    private void reset()
    {
        // Reset the parser.
        _parser.reset();

        // We have no transactions at this point.
        _current_txn = null;

        // And there is no connection.
        _connection = null;

        // .. and no error code.
        _error = null;

        // No close is pending for the next connection.
        _must_close_after_response = false;

        // Requests queued on a previous connection do not carry over.
        _queued_requests.clear();
    }

    /**
     * Retrieves the channel handler.
     *
     * @return The channel handler attached to the underlying channel.
     */
    public IOChannelHandler getIOChannelHandler()
    {
        return _channel_handler;
    }

    /**
     * Subclasses that wish to use the basic functionality to read browser input can use this class.
     */
    class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner
    {
        @Override
        public void channelConnected(SocketChannel channel)
        {
        }

        @Override
        public void channelInitiated(SocketChannel channel, String host, int port)
        {
        }

        @Override
        public void channelConnectionFailed(Throwable exception)
        {
        }

        /**
         * The end of the input has been reached.
         *
         * @param cause
         *            The error that caused the close operation. (null if none)
         */
        @Override
        public void channelClosed(Throwable cause)
        {
            // A close while a transaction is outstanding counts as an error; otherwise it is a
            // clean shutdown.
            if (_current_txn != null)
            {
                // Get the error description, which may contain the socket exception.
                Error error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), cause);

                // Close the handler.
                handleClose(error);
            }
            else
            {
                // This is the clean termination.
                handleClose(null);
            }
        }

        /**
         * Returns bytes from the response onto the connection, if any.
         *
         * @param output_buffer
         *            The buffer to be used for the response bytes.
         *
         * @return True if there is more data to write.
         */
        @Override
        public boolean getOutputBytes(ByteBuffer output_buffer)
        {
            // Returning false tells the channel handler that nothing is to be written now.
            if (!haveResponseToWrite())
            {
                return false;
            }

            if (_debug_progress)
            {
                Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - will try to write something.");
            }

            // startResponse() runs once per response, on the first write call, and requestStarted
            // is sent to listeners at that point.
            if (!responseInProgress())
            {
                // Mark we started the response.
                startResponse();

                if (_debug_progress)
                {
                    Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - starting the response.");
                }

                _txn_listener.requestStarted(_current_txn, BrowserConnectionHandler.this);
            }

            // We have something to write, write it.
            fillOutputBuffer(output_buffer);

            // We have something to write if we have something to write...
            return haveDataToWrite();
        }

        @Override
        public void outputComplete()
        {
            handleOutputComplete();
        }

        @Override
        public void service()
        {
            // NOP
        }

        /**
         * Processes bytes read from the underlying channel handler.
         */
        @Override
        public void processInputBytes(ByteBuffer input_buffer)
        {
            if (_debug_progress)
            {
                Debug.log.out("BrowserConnectionHandler.processInputBytes() " + _channel_handler.toString() + " - " + input_buffer.remaining() + " bytes ready to be processed");
            }

            // Make sure a transaction exists before bytes are parsed into it.
            if (_current_txn == null)
            {
                startNewTransaction();
            }

            // Parse out the transaction.
            while (input_buffer.hasRemaining())
            {
                try
                {
                    // A parse error closes the connection, and any bytes left in the buffer are
                    // dropped.
                    _parser.parseData(input_buffer);
                }
                catch (ParsingException exception)
                {
                    NetworkError err = new NetworkError(TextFactory.getText("NetworkError.parse_error_browser"), exception);

                    close(err);

                    return;
                }

                // One buffer may hold several pipelined requests; each one completes inside this
                // loop.
                if (_parser.isComplete())
                {
                    // Hand the completed request to the transaction listeners.
                    requestCompleted();
                }
            }
        }
    }

    /**
     * The request has been completed (we can take another if we have one
     * queued).
     */
    protected void requestCompleted()
    {
        // Parse the information into a request that we can reply to.
        HttpRequest request = _parser.getRequestCopy();

        // Reset the parser so the next request can be properly parsed.
        _parser.reset();

        // Easy case, just send the request and wait for a reply.
        if (_current_txn == null)
        {
            // After responseCompleted() clears _current_txn, the next request needs a fresh
            // transaction.
            startNewTransaction();
        }

        // Only one request is in flight per transaction. Later ones wait in the queue until
        // responseCompleted() takes them in arrival order.
        if (_current_txn.getRequest() == null)
        {
            // The common case.  No requests are outstanding.
            _current_txn.setRequest(request);

            // Send off the base request.
            submitCurrentRequest();
        }
        else
        {
            // We have a pipeline request to follow.
            _queued_requests.add(request);
        }
    }

    /**
     * Send the next transaction if appropriate.
     */
    private void submitCurrentRequest()
    {
        // Inform the connection that it may actually be used.
        _connection.incrementPendingTransactionCount();

        // The pending count raised above is lowered again in responseCompleted().
        if (_debug_progress)
        {
            Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n" + _current_txn.getRequest());
        }
        if (_debug_summary)
        {
            Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n  req=" + _current_txn.getRequest().getRequestLine());
        }

        _txn_listener.requestCompleted(_current_txn, this);
    }

    /**
     * Prepares for another transaction.
     */
    void startNewTransaction()
    {
        // The secure flag is taken when the transaction is created, not when it completes.
        _current_txn = new HttpTransaction();
        _current_txn.setSecure(isSecured());

        _txn_listener.requestStarted(_current_txn, this);
    }

    /**
     * Lets the caller know if there is data to write out.
     *
     * @return True if there is data to write out, false if not.
     */
    abstract protected boolean haveDataToWrite();

    /**
     * Determines if we have a response to write.
     *
     * @return true if there is a response to write, false if not.
     */
    protected abstract boolean haveResponseToWrite();

    /**
     * Starts the response process.
     */
    protected abstract void startResponse();

    /**
     * This is checked together with haveDataToWrite() to decide whether a close can happen at
     * once.
     */
    protected abstract boolean responseInProgress();

    /**
     * Fills the output buffer with data.
     *
     * @param output_buffer
     *            The buffer to fill.
     */
    protected abstract int fillOutputBuffer(ByteBuffer output_buffer);

    /**
     * We are done writing the response out.
     */
    protected void responseCompleted()
    {
        // There is nothing to complete if no transaction is current.
        if (_current_txn == null)
        {
            return;
        }

        // Check if we were secure when we began.
        boolean wassecure = isSecured();


        // Detach the parts of the transaction.
        HttpTransaction txn = _current_txn;

        // Reset the transaction.
        _current_txn = null;

        if (_debug_progress)
        {
            // A transaction without a response logs only its request line.
            if (txn.getResponse() == null)
            {
                Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine());
            }
            else
            {
                if (_debug_show_response)
                {
                    Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" +
                                  txn.getResponse().toString(true));
                }
                else
                {
                    Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" +
                                  txn.getResponse().toString(false));
                }
            }
        }

        // Inform the connection so that it can remove it from the pending list.
        _connection.incrementCompletedTransactionCount();

        // Complete the count if this was submitted.
        _connection.decrementPendingTransactionCount();

        // Register the previous transaction as completed.
        _txn_listener.responseCompleted(txn, this);

        // Grab the response for some items to be looked into.
        HttpResponse response = txn.getResponse();

        // The counts and listeners have already been updated at this point. A missing response
        // only logs a stack trace, and queued requests stay queued.
        if (response == null)
        {
            Debug.log.out("BrowserConnectionHandler.responseCompleted() - ", new Exception());

            return;
        }

        // Check for a termination request.
        boolean closed;

        // _must_close_after_response is set by finishResponseAndClose() when output was still
        // pending.
        if (_must_close_after_response || response.isTerminatedByClose())
        {
            if (_debug_progress)
            {
                Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - closing connection with browser as required by the response headers.");
            }

            // We just need to close the connection.
            close(null);

            // If we requested a close, then we want to cancel any other pipelined
            // requests.
            closed = true;
        }
        else
        {
            // Keep the connection open when it has just become secure.
            closed = false;

            // The close check is skipped only when the channel became secured during this
            // response; that case always keeps the connection open.
            if (wassecure || !isSecured())
            {
                closed = _connection.checkConnectionClose(response);

                if (_debug_progress && closed)
                {
                    Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - closing connection with browser as determined by the connection.");
                }
            }
        }

        // Closing drops the pipelined requests, and they never get a response.
        if (closed)
        {
            if (_debug_progress)
            {
                if (!_queued_requests.isEmpty())
                {
                    Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - close cancelled " + _queued_requests.size() + " queued requests");
                }
            }

            // Remove all queued requests;
            _queued_requests.clear();
        }
        else
        {
            // The next queued request starts its own transaction, in arrival order.
            HttpRequest next_request = _queued_requests.poll();

            if (next_request != null)
            {
                startNewTransaction();

                // Set the request.
                _current_txn.setRequest(next_request);

                // Send the request off.
                submitCurrentRequest();
            }
        }
    }

    /**
     * Sends the response of the given transaction to the browser.
     */
    public void sendResponse(HttpTransaction txn)
    {
        // A response with no current transaction is ignored. Otherwise only the response is copied
        // into _current_txn, not txn itself.
        if (_current_txn == null)
        {
            return;
        }

        // txn must carry both a request and a response here, because both are read for logging.
        if (_debug_progress)
        {
            Debug.log.out("BrowserConnectionHandler.sendResponse() " + _channel_handler.toString() +
                          "\n  req=" + txn.getRequest().getRequestLine() +
                          "\n  res=" + txn.getResponse().getStatusLine());
        }
        else if (_debug_summary)
        {
            Debug.log.out("BrowserConnectionHandler.sendResponse() " + _channel_handler.toString() +
                          "\n  req=" + txn.getRequest().getRequestLine() +
                          "\n  res=" + txn.getResponse().getStatusLine());
        }

        // Register the new response.
        _current_txn.setResponse(txn.getResponse());

        // This triggers the initiation of the output operation.
        _channel_handler.initateOutput();
    }

    /**
     * When active sessions are being detected, add a Proxy-Support header
     * ({@link HeaderID#PROXY_SUPPORT}).
     *
     * @return A new header set with this header added.
     */
    protected HeaderSet addProxySupportHeader(HeaderSet parsed)
    {
        // From now on a server-side close also closes the browser connection, see
        // serverConnectionClosed().
        _respect_session_authentication = true;

        return new HeaderSet(
            (Header[])ArrayUtils.addTo(parsed.getHeaders(), new Header(HeaderID.PROXY_SUPPORT, "Session-Based-Authentication")));
    }

    /*
     * Informs a handler that a server connection has been initiated.
     */
    public void serverConnectionInitiated(ServerConnectionHandler handler)
    {
        // We take no special action here.
    }

    /**
     * Informs a handler that the server connection has been closed.
     */
    public void serverConnectionClosed()
    {
        // We just need to send the response off and then close the browser connection.
        if (!_respect_session_authentication)
        {
            // Ignore the close unless session authentication is being respected.
            return;
        }

        // This is reached only after addProxySupportHeader() has been called on this handler.
        finishResponseAndClose();
    }

    /**
     * Attempts to close the connection in an orderly fashion.
     */
    public void finishResponseAndClose()
    {
        // If output is still pending, the close is left to responseCompleted() through the flag.
        if (haveDataToWrite() ||
            responseInProgress())
        {
            // Note that we must close this handler as soon as possible.
            _must_close_after_response = true;
        }
        else
        {
            // Nothing left to send, so close now.
            close(null);
        }
    }

    /*
     * Overrides BaseChannelConnectionHandler.setConnection(ChannelConnection)
     */
    @Override
    public void setConnection(ChannelConnection connection)
    {
        // The old channel is closed before reset() clears _connection. The queued requests are also
        // cleared by reset().
        close(null);

        reset();

        super.setConnection(connection);

        // Each new connection gets a new channel handler on its own channel.
        _channel_handler = createChannelHandler(_runner, connection.getChannel());
    }

    /*
     * Overrides Object.toString() to identify the connection handler.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(getClass().getSimpleName());
        if (_channel_handler != null)
        {
            buf.append(_channel_handler.toString());
        }
        else
        {
            buf.append('@');
            buf.append(Integer.toHexString(System.identityHashCode(this)));
        }
        return buf.toString();
    }

    /** The actual channel handler. */
    protected BaseChannelHandler _channel_handler;

    /** The runner that is managing the channel handler. */
    private IOChannelRunner _runner;

    /** The queue holding incoming requests. */
    private final Queue<HttpRequest> _queued_requests = new LinkedList<HttpRequest>();

    /** The base of the transaction being executed. */
    protected HttpTransaction _current_txn;

    /** The parser for HTTP transactions. */
    protected HttpRequestParser _parser = new Http1xRequestParser();

    /** Type of error that brought the connection down. */
    private Error _error;

    /** Set once a Proxy-Support header has been added; a server close then
     * also closes the browser connection.
     */
    private boolean _respect_session_authentication = false;

    /** When this is set, the connection is closed once the response has been sent. */
    private boolean _must_close_after_response = false;

    /**
     * These are read once at class load but are public and can be changed at runtime.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("BrowserConnectionHandler.progress");
    public static boolean _debug_summary = DebugProperties.getDebugState("BrowserConnectionHandler.summary");
    public static boolean _debug_show_response = DebugProperties.getDebugState("BrowserConnectionHandler.showResponse");
}
