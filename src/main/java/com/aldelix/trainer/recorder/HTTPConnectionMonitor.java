/*
 * Tracks which connection handlers are sending a request, waiting for a response or receiving one,
 * and when traffic last happened. Transaction callbacks move a handler from the sending set to the
 * waiting set, then to the receiving set, and finally out. A failure drops the handler from every
 * set, and a recorder start or stop empties all three. Transaction and connection events stamp the
 * activity time, and the query methods derive the idle, active and stalled states from which sets
 * are non-empty.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

public class HTTPConnectionMonitor
        implements iConnectionMonitor, iHTTPRecorderListener, ConnectionListener, TransactionListener
{
    /**
     * Registers with the recorder singleton as a recorder, transaction and server-connection
     * listener, so constructing an instance is enough to start receiving callbacks.
     */
    public HTTPConnectionMonitor()
    {
        Recorder.getInstance().addRecorderListener(this);
        Recorder.getInstance().addTransactionListener(this);
        Recorder.getInstance().addServerConnectionListener(this);
    }


    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        _num_sending.add(handler);
        activity();
    }

    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        // Entering the waiting set marks that the request has been sent and no response has
        // started yet.
        _num_sending.remove(handler);
        _num_waiting.add(handler);
        activity();
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        _num_waiting.remove(handler);
        _num_receiving.add(handler);
        activity();
    }

    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        _num_receiving.remove(handler);
        activity();
    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
        // The failure can arrive in any phase, so the handler is removed from all three sets;
        // removing it from a set that lacks it has no effect.
        _num_sending.remove(handler);
        _num_receiving.remove(handler);
        _num_waiting.remove(handler);
        activity();
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        activity();
    }

    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        activity();
    }

    public void connectionOpened(ChannelConnectionHandler handler)
    {
        activity();
    }

    /**
     * Closing a connection neither changes the sets nor updates the activity time.
     */
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
    }

    public void finishedCommand(HttpTransaction txn)
    {
    }

    public void finishedWebPage(WebPage wp)
    {
    }

    public void started()
    {
        // Clearing at start drops any handlers still tracked from an earlier run.
        _num_sending.clear();
        _num_waiting.clear();
        _num_receiving.clear();
    }

    public void stopped()
    {
        _num_sending.clear();
        _num_waiting.clear();
        _num_receiving.clear();
    }

    private void activity()
    {
        // Holds wall-clock milliseconds and stays 0 until the first event.
        _last_activity = System.currentTimeMillis();
    }

    @Override
    public long lastActivity()
    {
        return _last_activity;
    }

    @Override
    public boolean isSending()
    {
        if (_num_sending.size() > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReceiving()
    {
        if (_num_receiving.size() > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWaiting()
    {
        if (_num_waiting.size() > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isIdle()
    {
        if (isSending() == false && isReceiving() == false && isWaiting() == false)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isStalled()
    {
        // Stalled means something is waiting for a response while nothing is sending or receiving;
        // for example, one waiting handler with no sending or receiving handlers gives true.
        if (isActive() == false && isWaiting() == true)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive()
    {
        if (isSending() == false && isReceiving() == false)
        {
            return false;
        }
        return true;
    }

    @Override
    public Set<String> waitingOn()
    {
        // Unions the three sets and collects the host-port string of each ServerConnectionHandler.
        // A ConcurrentModificationException can only arise while the shared sets are being copied,
        // before any host has been added, so in that case an empty set is returned.
        Set<String> result = new HashSet<String>();
        try
        {
            HashSet<ChannelConnectionHandler> all_of_the_things = new HashSet<ChannelConnectionHandler>();
            all_of_the_things.addAll(_num_sending);
            all_of_the_things.addAll(_num_waiting);
            all_of_the_things.addAll(_num_receiving);
            for (ChannelConnectionHandler handler : all_of_the_things)
            {
                if (handler instanceof ServerConnectionHandler)
                    result.add(((ServerConnectionHandler)handler).getHostPort());
            }
            return result;
        }
        catch (ConcurrentModificationException e)
        {
            return result;
        }        
    }

    private Set<ChannelConnectionHandler> _num_sending = new HashSet<ChannelConnectionHandler>();
    private Set<ChannelConnectionHandler> _num_waiting = new HashSet<ChannelConnectionHandler>();
    private Set<ChannelConnectionHandler> _num_receiving = new HashSet<ChannelConnectionHandler>();
    private long _last_activity;
}
