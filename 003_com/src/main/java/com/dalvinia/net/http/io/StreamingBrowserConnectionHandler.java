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
 * Essentially the same as the {@link BrowserConnectionHandler} with the exception that this class supports streaming of data back to the browser rather than {@link HttpTransaction}s.
 */
public class StreamingBrowserConnectionHandler extends BrowserConnectionHandler {

  /**
   * Creates a new connection.
   *
   * @param manager
   *          the IO manager
   * @param connection
   *          the newly accepted connection
   */
  public StreamingBrowserConnectionHandler(IOChannelRunner manager, ChannelConnection connection) {
    super(manager, connection);
  }

  /**
   * Copies any buffered outgoing data to the passed buffer.
   * <p>
   * The buffer's position is mutated by this method.
   *
   * @param srcbuffer
   *          a passed buffer to use
   * @return the number of bytes put into the buffer. Zero means there is no more data to send.
   */
  public int fillOutputBuffer(ByteBuffer srcbuffer) {
    // Copies the smaller of the free space and the unsent bytes. With 8192 free and 3000 unsent,
    // 3000 bytes are copied.
    int capacity = srcbuffer.remaining();
    int available = _incoming_response_buffer.getDataLength() - _current_index;

    if(available < capacity) {
      capacity = available;
    }

    // Zero bytes left on a fully buffered response ends it. When not fully buffered, zero bytes
    // are copied and 0 is returned as well.
    if(available == 0 && _response_fully_buffered) {
      responseCompleted();
      return 0;
    }

    srcbuffer.put(_incoming_response_buffer.peekByteArray(),_current_index,capacity);

    if(_debug_write_data) Debug.log.out("StreamingBrowserConnectionHandler.fillOutputBuffer() " + _channel_handler.toString() + " - moved " + capacity + " bytes to outgoing buffer.");

    _current_index += capacity;

    // Once everything is sent, the index and buffer are reset, so the buffer does not keep growing
    // across responses.
    if(_current_index == _incoming_response_buffer.getDataLength()) {
      _current_index = 0;
      _incoming_response_buffer.clear();
    }

    return capacity;
  }

  protected void responseCompleted() {
    super.responseCompleted();
    // Flags are reset after super completes, so the next response starts unstarted and unbuffered.
    _response_started = false;
    _response_fully_buffered = false;
  }

  public int getInterestOps() {
    // Write interest is asked for only while unsent bytes remain.
    if(haveDataToWrite()) {
      // we have data to send to the browser
      return SelectionKey.OP_WRITE;
    }
    else {
      // we are waiting on a request from the browser
      return SelectionKey.OP_READ;
    }
  }

  protected boolean haveDataToWrite() {
    return _incoming_response_buffer.getDataLength() > _current_index;
  }

  protected boolean haveResponseToWrite() {
    return haveDataToWrite();
  }

  protected void startResponse() {
    _response_started = true;
  }

  protected boolean responseInProgress() {
    return _response_started;
  }

  protected void handleOutputComplete() {
    // A response completes only when it is fully buffered and all of its bytes have been written.
    if(_response_fully_buffered) {
      responseCompleted();
    }
  }

  /**
   * Marks the response as fully buffered. Logs a stack trace if there is no current transaction.
   */
  public void sendResponse(HttpTransaction response) {
    // The flag is set even with no current transaction, so a later fillOutputBuffer() still ends
    // the response.
    _response_fully_buffered = true;

    if(_current_txn == null) {
      Debug.log.out("StreamingBrowserConnectionHandler.sendResponse()",new Exception());
      return;
    }

    _current_txn.setResponse(response.getResponse());
    // With nothing left to write, complete now, since no further write will trigger it.
    if( ! haveResponseToWrite() ) {
      handleOutputComplete();
    }
  }

  /**
   * Buffers a complete response for sending to the browser. Uses the response's start line, headers and body.
   *
   * @param response
   *          the transaction holding the response
   */
  public void insertResponse(HttpTransaction response) {
    HttpResponse rsp = response.getResponse();

    // Start line, headers and body are appended in wire order; a null or empty body adds nothing.
    _incoming_response_buffer.addBytes(rsp.getStartLine().peekBytes(),0,rsp.getStartLine().getLength());
    _incoming_response_buffer.addBytes(rsp.getHeaders().peekBytes(),0,rsp.getHeaders().getLength());

    if(rsp.getBody() != null && rsp.getBody().getLength() > 0) {
      _incoming_response_buffer.addBytes(rsp.getBody().peekBytes(),0,rsp.getBody().getLength());
    }

    _response_started = true;
    _response_fully_buffered = true;
    _channel_handler.initateOutput();
  }

  public void sendBytesToBrowser(ByteBuffer outgoing_bytes) {
    // copy into the internal buffer, then restore the caller's position
    int mark = outgoing_bytes.position();

    int read = _incoming_response_buffer.readBytes(outgoing_bytes);

    outgoing_bytes.position(mark);

    if(_debug_detail_data) {
      Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " writing:\n" + Charset.defaultCharset().decode(outgoing_bytes.asReadOnlyBuffer()));
    }
    else if(_debug_write_data) Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " - moved " + read + " bytes to internal buffer.");

    _channel_handler.initateOutput(); // let the framework know we are ready for writing
  }

  public void serverConnectionInitiated(ServerConnectionHandler to_server) {
    // One listener, created lazily and shared by every server connection of this browser
    // connection.
    if(_listener == null) _listener = new StreamingListener();
    to_server.addConnectionListener(_listener);
  }

  private class StreamingListener implements ConnectionListener, ParserListener {
    // ConnectionListener methods

    public void connectionInitiated(ChannelConnectionHandler to_server) {
      return;
    }

    public void connectionOpened(ChannelConnectionHandler newconn) {
      ((ServerConnectionHandler) newconn).addResponseParserListener(this);
    }

    public void connectionClosed(ChannelConnectionHandler closed_conn, com.aldelix.util.Error error) {
      ((ServerConnectionHandler) closed_conn).removeResponseParserListener(this);
    }

    // ParserListener interface

    public void startLineParsed(StartLine startLine, byte[] rawBytes, int length) {
      // headers of 401 responses get the proxy support header added
      _filter_headers = ((StatusLine) startLine).getStatusCode() == 401;
      sendBytesToBrowser(ByteBuffer.wrap(rawBytes, 0, length));
    }

    public void headersComplete(HeaderSet headers, byte[] rawBytes, int length) {
      if(_filter_headers) {
        // When filtered, the rebuilt header bytes are sent in place of the raw ones.
        headers = addProxySupportHeader(headers);
        sendBytesToBrowser(ByteBuffer.wrap(headers.peekBytes(), 0, headers.getLength()));
      } else {
        sendBytesToBrowser(ByteBuffer.wrap(rawBytes, 0, length));
      }
    }

    /**
     * Headers go to the browser as one block in headersComplete(), so single headers are ignored
     * here.
     */
    public void headerParsed(byte[] rawBytes, int offset, int length) {
    }

    public void bodyRawBytesParsed(ByteBuffer srcbuffer) {
      sendBytesToBrowser(srcbuffer);
    }

    /**
     * The body was already streamed through bodyRawBytesParsed(), so the complete body is not sent
     * again.
     */
    public void bodyComplete(byte[] completeBody, int bodyLength) {
    }

    private boolean _filter_headers=false;
  }

  // fields
  private StreamingListener _listener=null;
  /**
   * Holds response bytes not yet written to the browser; _current_index marks how many have been
   * sent.
   */
  private ByteArrayBuffer _incoming_response_buffer = new ByteArrayBuffer(20000);
  private boolean _response_started, _response_fully_buffered;
  private int _current_index = 0;

  public static boolean _debug_detail_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.detail_data");
  public static boolean _debug_write_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.write_data");
}
