/*
 * SSL variant of the streaming browser handler. The browser channel is wrapped in an SSL channel
 * handler. Response bytes are forwarded exactly as read from the server channel through a channel
 * IO listener, instead of through HTTP parser events. This field hides the superclass's listener,
 * so the parser-based StreamingListener is never registered for this handler.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

public class StreamingBrowserConnectionHandlerSSL
    extends StreamingBrowserConnectionHandler
{
    public StreamingBrowserConnectionHandlerSSL(IOChannelRunner runner, ChannelConnection connection)
    {
        super(runner, connection);
    }

    @Override
    protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel)
    {
        return new BaseChannelHandlerSSL(runner, channel, new BaseChannelHandlerOwnerImpl());
    }

    public void setSSLContext(SSLContext ssl_context)
    {
        ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(ssl_context, false);
    }

    private class StreamingResponseListener
        implements ChannelIOListener, ConnectionListener
    {
        StreamingResponseListener()
        {
        }

        @Override
        public void connectionInitiated(ChannelConnectionHandler handler)
        {
        }

        @Override
        public void connectionOpened(ChannelConnectionHandler handler)
        {
            ((ServerConnectionHandler)handler).addChannelIOListener(this);
        }

        @Override
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            ((ServerConnectionHandler)handler).removeChannelIOListener(this);
        }

        @Override
        public void channelBytesRead(IOChannelHandler handler, ByteBuffer bytes)
        {
            // Bytes read from the server channel go straight into the browser buffer, with no HTTP
            // parsing.
            sendBytesToBrowser(bytes);
        }

        @Override
        public void channelBytesWritten(IOChannelHandler handler, ByteBuffer bytes, int bytes_written)
        {
        }
    }

    @Override
    public void serverConnectionInitiated(ServerConnectionHandler handler)
    {
        if (_listener == null)
            _listener = new StreamingResponseListener();
        handler.addConnectionListener(_listener);
    }

    private StreamingResponseListener _listener = null;
}
