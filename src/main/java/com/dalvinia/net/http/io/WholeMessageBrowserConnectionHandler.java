package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;

/**
 * Handles incoming client connections such as Browsers and Proxies. Sends each response to the client as a whole
 * assembled message.
 */
public class WholeMessageBrowserConnectionHandler extends BrowserConnectionHandler
{
   /**
    * Constructor
    *
    * @param channel_runner source of our selectable channels
    * @param connection client connection
    */
   public WholeMessageBrowserConnectionHandler(IOChannelRunner channel_runner, ChannelConnection connection)
   {
      super(channel_runner, connection);
   }

   @Override
   protected void handleOutputComplete()
   {
      // The assembler holds the whole message, so once output is done the response is done.
      responseCompleted();
   }

   @Override
   protected boolean haveDataToWrite()
   {
      // whole message has not been completely written out by the assembler
      return !_assembler.isComplete();
   }

   @Override
   protected boolean haveResponseToWrite()
   {
      // Any current transaction counts as a response ready to send. Its bytes are produced later
      // by the assembler.
      if (_current_txn == null)
      {
         return false;
      }
      return true;
   }

   @Override
   protected void startResponse()
   {
      // The whole response is loaded into the assembler, and fillOutputBuffer() then writes it in
      // pieces.
      _assembler.setMessage(_current_txn.getResponse(), _current_txn);
      _response_in_progress = true;
   }

   @Override
   protected boolean responseInProgress()
   {
      return _response_in_progress;
   }

   @Override
   protected void responseCompleted()
   {
      super.responseCompleted();
      _response_in_progress = false;
      // The message is cleared so that a finished response cannot be written a second time.
      _assembler.setMessage(null, null);
   }

   @Override
   protected int fillOutputBuffer(ByteBuffer buffer)
   {
      // Returning 0 after completion keeps the assembler from being asked for more bytes.
      if (_assembler.isComplete())
      {
         return 0;
      }
      int bytes_written = _assembler.writeBytes(buffer);
      if (_debug_progress)
      {
         Debug.log.out("WholeMessageBrowserConnectionHandler.fillOutputBuffer(): # bytes written to buffer = " + bytes_written);
      }
      return bytes_written;
   }

   /**
    * Returns the response after filtering. If the response has a 401 status code, then proxy authentication support will
    * be added.
    *
    * @param response received response to be filtered
    * @return filtered response, in which 401 responses have a proxy authentication header added.
    */
   public HttpResponse filterResponseForProxy(HttpResponse response)
   {
      // Only 401 responses are rebuilt. All other responses are returned unchanged.
      if (response.getStatusLine().getStatusCode() != HttpConstants.CLIENT_UNAUTH)
      {
         return response;
      }
      // add response header
      return new HttpResponse(response.getStatusLine(), addProxySupportHeader(response.getHeaders()), response.getBody());
   }

   protected HttpAssembler<? super HttpResponse> _assembler = new SimpleAssembler();
   private boolean _response_in_progress = false;
}
