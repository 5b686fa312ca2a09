/*
 * Holds the mutable display state of one HTTP connection for the connection table, which keeps
 * these rows and changes them as connection events arrive. The constructor starts each row in the
 * opening state with no transactions and an empty URL. Its host text is taken once from the
 * handler. The int state constants index STATE_DESCRIPTION, whose localized labels are filled in
 * by the static block.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.net.http.io.ChannelConnectionHandler;

/**
 * Represents a single HTTP connection.
 */
class Connection
{
    public Connection(int nr, ChannelConnectionHandler h )
    {
        _number = nr;
        _host = h.getConnection().toString();
        _state = STATE_OPENING;
        _txn_count = 0;
        _url = "";
        _handler = h;
    }

    public int _number;
    public String _host;
    public int _state;
    public int _txn_count;
    public String _url;
    public ChannelConnectionHandler _handler;

    public static int STATE_OPENING = 0;
    public static int STATE_SENDING = 1;
    public static int STATE_WAITING = 2;
    public static int STATE_RECEIVING = 3;
    public static int STATE_IDLE = 4;
    public static int STATE_FAILURE = 5;
    public static int STATE_CLOSED = 6;
    /**
     * Seven slots cover state values 0 through 6; the table looks up its state column by _state,
     * so any other value is out of range.
     */
    public static String[] STATE_DESCRIPTION = new String[7];
    static
    {
        STATE_DESCRIPTION[STATE_OPENING] = com.aldelix.util.TextFactory.getText("opening");
        STATE_DESCRIPTION[STATE_IDLE] = com.aldelix.util.TextFactory.getText("idle");
        STATE_DESCRIPTION[STATE_CLOSED] = com.aldelix.util.TextFactory.getText("closed");
        STATE_DESCRIPTION[STATE_SENDING] = com.aldelix.util.TextFactory.getText("sending");
        STATE_DESCRIPTION[STATE_WAITING] = com.aldelix.util.TextFactory.getText("waiting");
        STATE_DESCRIPTION[STATE_RECEIVING] = com.aldelix.util.TextFactory.getText("receiving");
        STATE_DESCRIPTION[STATE_FAILURE] = com.aldelix.util.TextFactory.getText("failure");
    }

}
