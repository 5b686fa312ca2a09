/*
 * Streams the server's response to the browser as it arrives instead of buffering the whole
 * response. Parser events from the server connection pass through StreamingListener into
 * sendBytesToBrowser, which appends them to _incoming_response_buffer. fillOutputBuffer drains
 * that buffer into the channel's output using _current_index. sendResponse only records the final
 * response and marks it fully buffered; the response completes once the buffer has drained.
 * insertResponse writes a whole prebuilt response into the same buffer.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.ParserListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;

/**
 * This class streams the response back to the browser rather than buffering the whole response
 * and sending it all at once.  Note that SSL connections are handled differently.
 */
public class StreamingBrowserConnectionHandler
    extends BrowserConnectionHandler
{
    public StreamingBrowserConnectionHandler(IOChannelRunner runner, ChannelConnection connection)
    {
        super(runner, connection);
    }

    @Override
    public int fillOutputBuffer(ByteBuffer buffer)
    {
        // Copies the smaller of the space left and the unsent bytes. For example, with 8192 bytes
        // of room and 5000 bytes unsent, 5000 are copied.
        int bytes_to_write = buffer.remaining();
        int bytes_in_response_buffer = _incoming_response_buffer.getDataLength() - _current_index;
        if (bytes_in_response_buffer < bytes_to_write)
            bytes_to_write = bytes_in_response_buffer;
        // An empty buffer only ends the response once sendResponse or insertResponse has marked it
        // fully buffered; otherwise 0 bytes are written and more data is awaited.
        if ((bytes_in_response_buffer == 0) && _response_fully_buffered)
        {
            responseCompleted();
            return 0;
        }
        buffer.put(_incoming_response_buffer.peekByteArray(), _current_index, bytes_to_write);

        if (_debug_write_data)
            Debug.log.out("StreamingBrowserConnectionHandler.fillOutputBuffer() " + _channel_handler.toString() +
                          " - moved " + bytes_to_write + " bytes to outgoing buffer.");
        _current_index += bytes_to_write;
        // When every stored byte has been sent, the index and buffer are reset so the buffer does
        // not keep growing across chunks.
        if (_current_index == _incoming_response_buffer.getDataLength())
        {
            _current_index = 0;
            _incoming_response_buffer.clear();
        }
        return bytes_to_write;
    }

    @Override
    protected void responseCompleted()
    {
        super.responseCompleted();
        _response_started = false;
        _response_fully_buffered = false;
    }

    public int getInterestOps()
    {
        // Asks for write readiness only while unsent bytes remain.
        if (haveDataToWrite())
            return SelectionKey.OP_WRITE;
        else
            return SelectionKey.OP_READ;
    }

    @Override
    protected boolean haveDataToWrite() {
        return _incoming_response_buffer.getDataLength() > _current_index;
    }

    @Override
    protected boolean haveResponseToWrite()
    {
        return haveDataToWrite();
    }

    @Override
    protected void startResponse()
    {
        _response_started = true;
    }

    @Override
    protected boolean responseInProgress()
    {
        return _response_started;
    }

    @Override
    protected void handleOutputComplete()
    {
        if (_response_fully_buffered)
            responseCompleted();
    }

    @Override
    public void sendResponse(HttpTransaction txn)
    {
        // we should have been sent incremental piece of the response, so instead of caching the entire
        // response at once, cache the chunks as they come, and use the final chunk as the indicator
        // for the end of the response
        _response_fully_buffered = true;
        if (_current_txn == null)
        {
            Debug.log.out("StreamingBrowserConnectionHandler.sendResponse()", new Exception());
            return;
        }
        // Records the final response on the current transaction.
        _current_txn.setResponse(txn.getResponse());
        // If the streamed bytes have already drained, the response completes now; otherwise
        // handleOutputComplete or fillOutputBuffer completes it once the buffer empties.
        if (!haveResponseToWrite())
            handleOutputComplete();
    }

    public void insertResponse(HttpTransaction txn)
    {
        HttpResponse response = txn.getResponse();
        // Appends the start line with its terminators, then the header block, then the body if it
        // is non-empty, and starts output.
        _incoming_response_buffer.addBytes(response.getStartLine().peekBytes(),
                                           0,
                                           response.getStartLine().getLengthWithLineTerminators());
        _incoming_response_buffer.addBytes(response.getHeaders().peekBytes(),
                                           0, 
                                           response.getHeaders().getLength());
        if ((response.getBody() != null) && (response.getBody().getLength() > 0))
        {
            _incoming_response_buffer.addBytes(response.getBody().peekBytes(),
                                               0,
                                               response.getBody().getLength());
        }
        _response_started = true;
        _response_fully_buffered = true;
        _channel_handler.initateOutput();
    }

    public void sendBytesToBrowser(ByteBuffer bytes)
    {
        // The caller's buffer position is restored after readBytes, so the same bytes can be
        // decoded again for the detail debug dump.
        int position = bytes.position();
        int bytes_moved = _incoming_response_buffer.readBytes(bytes);
        bytes.position(position);
        if (_debug_detail_data)
            Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " writing:\n" +
                      Charset.defaultCharset().decode(bytes.asReadOnlyBuffer()));
        else if (_debug_write_data)
            Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " - moved " + 
                          bytes_moved + " bytes to internal buffer.");
        _channel_handler.initateOutput();
    }

    private class StreamingListener implements ConnectionListener, ParserListener
    {
        StreamingListener()
        {
        }

        @Override
        public void connectionInitiated(ChannelConnectionHandler handler)
        {
        }

        /**
         * Follows parser events only while the server connection is open: it registers on open and
         * unregisters on close.
         */
        @Override
        public void connectionOpened(ChannelConnectionHandler handler)
        {
            ((ServerConnectionHandler)handler).addResponseParserListener(this);
        }

        @Override
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            ((ServerConnectionHandler)handler).removeResponseParserListener(this);
        }

        @Override
        public void startLineParsed(StartLine startline, byte[] data, int length)
        {
            // A 401 response gets its headers rebuilt by addProxySupportHeader; every other
            // response forwards the parsed header bytes unchanged.
            _filter_headers = ((StatusLine)startline).getStatusCode() == 401;
            sendBytesToBrowser(ByteBuffer.wrap(data, 0, length));
        }

        @Override
        public void headersComplete(HeaderSet headers, byte[] data, int length)
        {
            if (_filter_headers)
            {
                headers = addProxySupportHeader(headers);
                sendBytesToBrowser(ByteBuffer.wrap(headers.peekBytes(), 0, headers.getLength()));
            }
            else
                sendBytesToBrowser(ByteBuffer.wrap(data, 0, length));
        }

        @Override
        public void headerParsed(byte[] data, int start, int length)
        {
        }

        @Override
        public void bodyRawBytesParsed(ByteBuffer buffer)
        {
            // Body bytes are forwarded as the parser delivers them, so the body reaches the
            // browser while it is still arriving.
            sendBytesToBrowser(buffer);
        }

        @Override
        public void bodyComplete(byte[] data, int length)
        {
        }

        private boolean _filter_headers = false;
    }

    @Override
    public void serverConnectionInitiated(ServerConnectionHandler handler)
    {
        // One listener is created lazily and reused for every server connection this handler is
        // attached to.
        if (_listener == null)
            _listener = new StreamingListener();
        handler.addConnectionListener(_listener);
    }

    private StreamingListener _listener = null;
    private ByteArrayBuffer _incoming_response_buffer = new ByteArrayBuffer(20000);
    private boolean _response_started, _response_fully_buffered;
    /**
     * Marks the next location to extract from the incoming buffer.  
     * <code>_incoming_response_buffer.peekByteArray()[_current_index]</code> is the next
     * byte that will be put into the outgoing buffer.
     */
    private int _current_index = 0;

    public static boolean _debug_detail_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.detail_data");
    public static boolean _debug_write_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.write_data");
}
