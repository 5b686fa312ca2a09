package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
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
 * Handles incoming client connections such as Browsers and Proxies. Streams response bytes to the client as they are
 * parsed from the server connection.
 */
public class StreamingBrowserConnectionHandler extends BrowserConnectionHandler
{
   public StreamingBrowserConnectionHandler(IOChannelRunner channel_runner, ChannelConnection connection)
   {
      super(channel_runner, connection);
   }

   @Override
   public int fillOutputBuffer(ByteBuffer buffer)
   {
      // move data out of our internal buffer, as requested
      // uses internal _current_index for the next fill
      int bytes_to_write = buffer.remaining();
      // Example: with 20000 bytes buffered, index 15000 and 8192 bytes free, 5000 bytes are
      // copied.
      int bytes_in_response_buffer = _incoming_response_buffer.getDataLength() - _current_index;
      if (bytes_in_response_buffer < bytes_to_write)
      {
         bytes_to_write = bytes_in_response_buffer;
      }
      // The whole response has been written out, so the response is completed here.
      if (bytes_in_response_buffer == 0 && _response_fully_buffered)
      {
         // nothing to write - close up shop
         responseCompleted();
         return 0;
      }
      buffer.put(_incoming_response_buffer.peekByteArray(), _current_index, bytes_to_write);
      if (_debug_write_data)
      {
         Debug.log.out("StreamingBrowserConnectionHandler.fillOutputBuffer() " + _channel_handler.toString() + " - moved " + bytes_to_write + " bytes to outgoing buffer.");
      }
      _current_index += bytes_to_write;
      // Once everything has been written, the buffer is emptied and reused from the start instead
      // of growing.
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
      // The handler waits to write while buffered bytes remain, and otherwise reads the next
      // request.
      if (haveDataToWrite())
      {
         return SelectionKey.OP_WRITE;
      }
      return SelectionKey.OP_READ;
   }

   @Override
   protected boolean haveDataToWrite()
   {
      if (_incoming_response_buffer.getDataLength() > _current_index)
      {
         return true;
      }
      return false;
   }

   @Override
   protected boolean haveResponseToWrite()
   {
      // Responses are streamed, so a response is pending only while buffered bytes remain.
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
      {
         responseCompleted();
      }
   }

   /**
    * Set the transaction to respond with and write the response right away. However, if there is already data in the
    * internal buffer, leave that alone until we run out of it.
    */
   @Override
   public void sendResponse(HttpTransaction txn)
   {
      // This is set first so that flushing the last buffered bytes completes the response in
      // fillOutputBuffer().
      _response_fully_buffered = true;
      if (_current_txn == null)
      {
         // transaction already disposed of, nothing else can be done
         Debug.log.out("StreamingBrowserConnectionHandler.sendResponse()", new Exception());
         return;
      }
      _current_txn.setResponse(txn.getResponse());
      // All bytes were already streamed, so the response completes at once.
      if (!haveResponseToWrite())
      {
         handleOutputComplete();
      }
   }

   /**
    * Takes an existing response transaction and insert it as if it were sent from the host. For example, a 401 response
    * that is to be buffered generated internally without a request.
    */
   public void insertResponse(HttpTransaction txn)
   {
      // put the start and headers into the buffer and prepare for writing
      // a stream of data from the server
      HttpResponse response = txn.getResponse();
      // The start line is copied with its line terminator, followed by the headers and then any
      // body, in wire order.
      _incoming_response_buffer.addBytes(response.getStartLine().peekBytes(), 0, response.getStartLine().getLengthWithLineTerminators());
      _incoming_response_buffer.addBytes(response.getHeaders().peekBytes(), 0, response.getHeaders().getLength());
      if (response.getBody() != null && response.getBody().getLength() > 0)
      {
         _incoming_response_buffer.addBytes(response.getBody().peekBytes(), 0, response.getBody().getLength());
      }
      // The response is marked whole, so draining the buffer completes it.
      _response_started = true;
      _response_fully_buffered = true;
      // queue some data up to write
      _channel_handler.initateOutput();
   }

   public void sendBytesToBrowser(ByteBuffer bytes)
   {
      int position = bytes.position();
      int bytes_moved = _incoming_response_buffer.readBytes(bytes);
      // The position is put back after readBytes so that the caller's buffer is left as passed in
      // and the detail log shows the same bytes.
      bytes.position(position);
      if (_debug_detail_data)
      {
         Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " writing:\n" + Charset.defaultCharset().decode(bytes.asReadOnlyBuffer()));
      }
      else if (_debug_write_data)
      {
         Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " - " + "moved " + bytes_moved + " bytes to internal buffer.");
      }
      _channel_handler.initateOutput();
   }

   @Override
   public void serverConnectionInitiated(ServerConnectionHandler handler)
   {
      // add a stream listener to the new connection handler
      if (_listener == null)
      {
         // One listener is shared by every server connection this handler uses.
         _listener = new StreamingListener();
      }
      handler.addConnectionListener(_listener);
   }

   private class StreamingListener implements ConnectionListener, ParserListener
   {
      StreamingListener()
      {
      }

      /**
       * ConnectionListener interface
       */
      public void connectionInitiated(ChannelConnectionHandler handler)
      {
      }

      public void connectionOpened(ChannelConnectionHandler handler)
      {
         // register to listen to response parsed data
         ((ServerConnectionHandler) handler).addResponseParserListener(this);
      }

      public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
      {
         // stop listening to response parsed data
         ((ServerConnectionHandler) handler).removeResponseParserListener(this);
      }

      /**
       * @see ParserListener
       */
      public void startLineParsed(StartLine startline, byte[] original_data, int data_length)
      {
         // filter the headers of 401 responses
         _filter_headers = ((StatusLine) startline).getStatusCode() == HttpConstants.CLIENT_UNAUTH;
         sendBytesToBrowser(ByteBuffer.wrap(original_data, 0, data_length));
      }

      public void headerParsed(byte[] original_data, int name_length, int value_length)
      {
         // don't do anything
      }

      public void headersComplete(HeaderSet headers, byte[] original_data, int data_length)
      {
         if (_filter_headers)
         {
            // The original header bytes are replaced by rebuilt headers that carry the proxy
            // support header.
            headers = addProxySupportHeader(headers);
            sendBytesToBrowser(ByteBuffer.wrap(headers.peekBytes(), 0, headers.getLength()));
         }
         else
         {
            sendBytesToBrowser(ByteBuffer.wrap(original_data, 0, data_length));
         }
      }

      public void bodyRawBytesParsed(ByteBuffer bytes)
      {
         // Body bytes are forwarded as parsed, without waiting for the whole body.
         sendBytesToBrowser(bytes);
      }

      public void bodyComplete(byte[] trailer, int trailer_length)
      {
         // don't do anything
      }

      private boolean _filter_headers = false;
   }

   private StreamingListener _listener = null;

   /**
    * Response bytes waiting to be written to the client
    */
   private ByteArrayBuffer _incoming_response_buffer = new ByteArrayBuffer(20000);

   private boolean _response_started;
   private boolean _response_fully_buffered;

   /**
    * How far the buffered data has been written to the client
    */
   private int _current_index = 0;

   public static boolean _debug_detail_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.detail_data");
   public static boolean _debug_write_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.write_data");
}
