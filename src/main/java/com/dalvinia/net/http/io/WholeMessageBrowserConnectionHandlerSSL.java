package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * SSL-enabled variant of the WholeMessageBrowserConnectionHandler class.
 */
public class WholeMessageBrowserConnectionHandlerSSL extends WholeMessageBrowserConnectionHandler
{
   /**
	* Construct another connection handler.
	* @param runner the IOChannelRunner to run this handler
	*/
   public WholeMessageBrowserConnectionHandlerSSL(IOChannelRunner runner,
		 ChannelConnection cn)
   {
      super(runner, cn);
   }

   /**
	* Set the SSL context on the underlying SSL channel handler.
	*/
   public void setSSLContext(SSLContext ssl_context)
   {
      ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(ssl_context, false);
   }

   /**
	* Create a BaseChannelHandlerSSL.
	* @return a new BaseChannelHandlerSSL associated with this handler
	*/
   protected BaseChannelHandler createChannelHandler(IOChannelRunner runner,
		 SocketChannel channel)
   {
      // setSSLContext() casts _channel_handler to BaseChannelHandlerSSL and relies on this
      // override to create it.
      return new BaseChannelHandlerSSL(runner, channel, 
		 new BrowserConnectionHandler.BaseChannelHandlerOwnerImpl());
   }

	/// No proxy filtering for SSL connections.
	public HttpResponse filterResponseForProxy(HttpResponse response)
	{
	   // The response is returned untouched, so the superclass's 401 header rewrite never applies
	   // to SSL connections.
	   return response;
	}
}
