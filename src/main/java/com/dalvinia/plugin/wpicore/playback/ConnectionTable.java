package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Displays information about the HTTP connections used
 * during a replay.
 * Implements provider interfaces to drive a TableViewer.
 * Incoming connection events are stored in a list and updated
 * using AsyncUpdater.
 */
public class ConnectionTable implements
    IStructuredContentProvider,
    ITableLabelProvider,
    ConnectionListener,
    TransactionListener,Runnable
{
    /**
     * Creates the ConnectionTable.
     *
     * @param composite The SWT composite the tableViewer is created in.
     * @param layoutData The layout data to be used by the table.
     */
    public ConnectionTable(Composite composite, Object layoutData)
    {
        // This object acts as both content and label provider for its own viewer.
        _viewer = new TableViewer(composite);
        _viewer.setContentProvider(this);
        _viewer.setLabelProvider(this);
        _viewer.setSorter(new ConnectionSorter());
        Table table = _viewer.getTable();
        table.setLayoutData(layoutData);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Column indexes 0..4 must match the cases in getColumnText.
        TableColumn col = new TableColumn(table, SWT.LEFT, 0);
        col.setText(com.aldelix.util.TextFactory.getText("Count"));
        col.setWidth(30);

        col = new TableColumn(table, SWT.LEFT, 1);
        col.setText(com.aldelix.util.TextFactory.getText("host"));
        col.setWidth(170);

        col = new TableColumn(table, SWT.CENTER, 2);
        col.setText(com.aldelix.util.TextFactory.getText("state"));
        col.setWidth(60);

        col = new TableColumn(table, SWT.RIGHT, 3);
        col.setText(com.aldelix.util.TextFactory.getText("txns"));
        col.setWidth(40);

        col = new TableColumn(table, SWT.LEFT, 4);
        col.setText(com.aldelix.util.TextFactory.getText("Last_URL"));
        col.setWidth(400);

        // refresh
        _viewer.setInput(_connections);
    }

    /**
     * The current rows are passed to AsyncUpdater before the list is emptied, and numbering
     * restarts at 0 for the next connection.
     */
    public void clear()
    {
        synchronized(_connections)
        {
        AsyncUpdater.getInstance().updateTableViewer(_viewer,
            _connections.toArray(), true);
        _connections.clear();
        _num_connections = 0;
        }
    }

    public Table getTable() {
        return _viewer.getTable();
    }

    public Object[] getElements(Object inputElement)
    {
        // Returns a snapshot, so later changes to the list do not alter an array the viewer
        // already holds.
        synchronized(_connections)
        {
            return _connections.toArray();
        }
    }

    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    public Image getColumnImage(Object element, int columnIndex)
    {
        return null;
    }

    public String getColumnText(Object element, int columnIndex)
    {
        Connection c = (Connection)element;
        switch(columnIndex)
        {
        case 0 :
            return Integer.toString(c._number);

        case 1 :
           return c._host;

        case 2:
           // A _state outside 0..6 throws ArrayIndexOutOfBoundsException here.
           return Connection.STATE_DESCRIPTION[c._state];

        case 3:
           return Integer.toString(c._txn_count);

         case 4:
           return c._url;

         default:
            return "";
        }
    }

    public void addListener(ILabelProviderListener listener)
    {
    }

    public boolean isLabelProperty(Object element, String property)
    {
        return false;
    }

    public void removeListener(ILabelProviderListener listener)
    {
    }

    /** scans the connections list for a certain ChannelConnectionHandler */
    private Connection findConnection(ChannelConnectionHandler h)
    {
        // Matching uses == on the handler. Closed rows hold a null handler, so a null argument
        // matches the first closed row.
        synchronized(_connections)
        {
        for(int i=0; i< _connections.size(); i++)
        {
            Connection c = (Connection)_connections.get(i);
            if (c._handler == h )
                return c;
        }
        }

        return null;
    }

    // -------------------- ConnectionListener listener events ------------------------

    /**
     * Called when a connection has been initiated.
     *
     * @param newConnection New connection.
     */
    public void connectionInitiated(ChannelConnectionHandler newConnection)
    {
        // A repeated initiation for a known handler is ignored, so no duplicate row is made and
        // the numbering is not advanced.
        Connection c;
        synchronized(_connections)
        {
        if( findConnection(newConnection) != null)
            return;

        // Numbers start at 0 and grow with each new connection; inserting at index 0 keeps the
        // list newest first.
        c = new Connection(_num_connections++, newConnection);
        _connections.add(0,c); // add at top
        }
        addConnection(c);
    }

    /**
     * Called when a connection is ready to use.
     *
     * @param connection Connection.
     */
    public void connectionOpened(ChannelConnectionHandler connection)
    {
        Connection c = findConnection(connection);
        if(c != null)
        {
            c._state = Connection.STATE_IDLE;
            updateConnection(c);
        }
    }

    /**
     * Called when a connection has been closed.
     *
     * @param pConnection Connection
     * @param pError Information on the reason for closing the connection, or null.
     */
    public void connectionClosed(ChannelConnectionHandler pConnection, com.aldelix.util.Error pError)
    {
        Connection c = findConnection(pConnection);
        if(c != null)
        {
            c._state =  Connection.STATE_CLOSED;
            // Dropping the handler detaches the row, so if the same handler object is initiated
            // again it gets a new row.
            c._handler = null;
            if(pError != null)
                c._url =pError.getDescription();
            updateConnection(c);
        }
    }

    // -------------------- TransactionListener listener events ------------------------

     /**
      * A transaction is about to be sent on a connection.
      *
      * @param txn The transaction.
      * @param channel The channel the transaction is sent on.
      */
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler channel)
    {
        Connection c = findConnection(channel);
        if(c != null)
        {
            c._state =  Connection.STATE_SENDING;
            c._url = txn.getRequest().getFullURL(txn.isSecure());
            updateConnection(c);
        }
    }

    /**
     * A request has been sent to the server.
     *
     * @param txn The transaction.
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler channel)
    {
        Connection c = findConnection(channel);
        if(c != null)
        {
            c._state =  Connection.STATE_WAITING;
            updateConnection(c);
        }
    }

    /**
     * Response data has started to arrive.
     *
     * @param txn The transaction.
     */
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler channel)
    {
        Connection c = findConnection(channel);
        if(c != null)
        {
            c._state =  Connection.STATE_RECEIVING;
            updateConnection(c);
        }
    }

    /**
     * Response completed.
     * @param txn The transaction.
     */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler channel)
    {
        Connection c = findConnection(channel);
        if(c != null)
        {
            c._state =  Connection.STATE_IDLE;
            // _txn_count rises only when a response completes, never on failure.
            c._txn_count ++;
            updateConnection(c);
        }
    }

    /**
     * A transaction was restarted. Not displayed.
     * @param txn The transaction.
     */
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler channel)
    {
    }
    /**
     * A transaction has failed.
     *
     * @param txn The transaction.
     * @param error Details on the error.
     */
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler channel, com.aldelix.util.Error error)
    {
        Connection c = findConnection(channel);
        if(c != null)
        {
            c._state =  Connection.STATE_FAILURE;
            // error must be non-null here, unlike in connectionClosed.
            c._url =  error.getDescription();
            updateConnection(c);
        }
    }

    /**
     * Pending rows are queued under their own lock. A row that is already queued is not scheduled
     * again, because the run already queued will pick it up.
     */
    private void addConnection(Connection c)
    {
        synchronized(_new_connections)
        {
            if ( _new_connections.contains(c))
                return;
            _new_connections.add(c);
        }
        AsyncUpdater.getInstance().getDisplay().asyncExec(this);
    }

    private void updateConnection(Connection c)
    {
        synchronized(_updated_connections)
        {
            if (_updated_connections.contains(c))
                return;
            _updated_connections.add(c);
        }
        AsyncUpdater.getInstance().getDisplay().asyncExec(this);
    }

    /**
     * Runs on the SWT display thread through asyncExec. Several queued runs may find both queues
     * already drained and then only refresh.
     */
    public void run()
    {
        synchronized(_new_connections)
        {
            while(_new_connections.size() >0)
            {
                Connection c = (Connection)_new_connections.remove(0);
                _viewer.add(c);
            }
        }

       synchronized(_updated_connections)
       {
            while(_updated_connections.size() >0)
            {
                Connection c = (Connection)_updated_connections.remove(0);
                _viewer.update(c, null);
            }
        }

        // Resetting the input makes the viewer re-read _connections through getElements and apply
        // the sorter again.
        _viewer.setInput(_connections);//refresh
    }

    /**
     * _connections is kept newest first. The two pending lists are queues drained by run, each
     * guarded by its own monitor.
     */
    private ArrayList _connections =  new ArrayList();
    private ArrayList _new_connections =  new ArrayList();
    private ArrayList _updated_connections =  new ArrayList();
    private TableViewer _viewer;
    /**
     * The next display number, reset to 0 by clear.
     */
    private int _num_connections = 0;
}
