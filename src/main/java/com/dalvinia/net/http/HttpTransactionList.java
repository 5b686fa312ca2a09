package com.dalvinia.net.http;

import com.dalvinia.net.http.filter.HttpFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**	Represents a list of transactions, in which event listeners can be
 * registered for various events.
 * This class protects the list of transactions from unreported changes.
 * In other words, all updates to the transactions within the list MUST be
 * performed within this class, in order for the listener events to be
 * properly issued.
 *
 * <p>For a list that needs to be viewed in a thread-safe manner, it is
 * the responsibility of the monitor interface to provide this support.
 *
 * <p>Because the underlying list is not thread safe, do NOT return an
 * iterator object from any class method, as that would defeat the
 * purpose of wrapping the list. Instead, use index-reference methods
 * instead.
****/

public class HttpTransactionList
	implements Serializable
{
	public HttpTransactionList()
	{
	}

	public void addTransaction( HttpTransaction txn )
	{
		// Changes go through the observable wrapper so listeners are notified. Reads use _txns
		// directly.
		getObservableList().add( txn );
	}
	public void removeTransaction( HttpTransaction txn )
	{
		getObservableList().remove( txn );
	}

	public int size()
	{
		return _txns.size();
	}

	public HttpTransaction getTransaction( int index )
	{
		// An out-of-range index yields null rather than an exception.
		if ( index < 0 || index >= size() )
			return null;
		else
			return (HttpTransaction)_txns.get(index);
	}

	/** Set the transactions stored at a given index in the list
	 * of available transactions.
	****/

	public void setTransaction( int index, HttpTransaction txn )
	{
		getObservableList().set(index, txn);
	}

	public ObservableList getObservableList()
	{
		// The wrapper is transient. After deserialization it is rebuilt around the restored list,
		// without earlier listeners.
		if ( _observable_list == null )
			_observable_list = new ObservableList(_txns);
		return _observable_list;
	}

	/**	Notify transaction list that a transaction's state, name, or some other
	 * feature has changed, and that listeners should be notified of the
	 * change.
	****/

	public void updateTransaction( HttpTransaction txn )
	{
		ObservableList observable_list = getObservableList();
		// Setting the same object at its own index raises a change event. The lock keeps the
		// lookup and the set together only against code that locks this same list.
		synchronized( observable_list )
		{
			// indexOf matches by equals(), while findTransaction matches by identity.
			int index = observable_list.indexOf(txn);
			if ( index >= 0 )
				observable_list.set(index, txn);
		}
	}

	/** Applies specified filter to all transactions in the list.
	****/

	public void applyFilter( HttpFilter filter )
	{
		final int num_txns = size();
		for ( int i = 0; i < num_txns; i++ )
			getTransaction(i).getFilters().addFilter(filter);
	}

	/** Clear the transaction list.
	****/

	public void clear()
	{
		getObservableList().clear();
	}

	/** Returns a new list, with each of the transactions added to it.
	 * This does not deep-clone the transactions, so changes in one
	 * will be reflect in the other.
	****/

	public HttpTransactionList cloneList()
	{
		HttpTransactionList new_list = new HttpTransactionList();
		// The new list holds the same transaction objects and has no listeners of its own.
		for ( int i = 0; i < size(); i++ )
			new_list.addTransaction( getTransaction(i) );
		return new_list;
	}

	public int findTransaction( HttpTransaction txn )
	{
		final int num_txns = _txns.size();
		for ( int i = 0; i < num_txns; i++ )
			if ( _txns.get(i) == txn )
				return i;

		return -1;
	}

	private List _txns = new ArrayList();
	private transient ObservableList _observable_list;

	static final long serialVersionUID = 8314888055621704274L;
}
