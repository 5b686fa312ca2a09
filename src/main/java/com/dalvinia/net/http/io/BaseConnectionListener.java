/*
 * Gives empty bodies to the initiated, opened and closed connection callbacks, so a subclass
 * overrides only those it needs.
 */
package com.dalvinia.net.http.io;

public class BaseConnectionListener implements ConnectionListener
{
    @Override
    public void connectionInitiated(ChannelConnectionHandler connection_handler)
    {
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler connection_handler)
    {
    }

    /**
     * The error can be null, as when a browser connection closes cleanly.
     */
    @Override
    public void connectionClosed(ChannelConnectionHandler connection_handler, com.aldelix.util.Error error)
    {
    }
}
