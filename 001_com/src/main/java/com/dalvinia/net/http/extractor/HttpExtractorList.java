package com.dalvinia.net.http.extractor;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
	Holds an ordered list of HTTP extractors.
**/

public final class HttpExtractorList
	implements ActorList<HttpExtractor>, Serializable
	{

	/**
		Create a new HTTP extractor list.
	**/
	public HttpExtractorList()
		{
		super();
		_extractors = new ArrayList<HttpExtractor>(3);
		}

	/**
	 * Create a new extractor list from an existing extractor list.  Useful for updates.
	 *
	 * @param old_list The list to copy.
	 */
	public HttpExtractorList(HttpExtractorList old_list)
		{
		// Copies the extractor references and the active set, so disabled extractors stay
		// disabled in the new list.
		_extractors = new ArrayList<HttpExtractor>(old_list._extractors);
		_active_extractors = old_list._active_extractors;
		}

	/**
		Add an HTTP extractor to the list.  Extractors with the lowest priority (1000) are appended,
		all others are inserted at the front.

		@param extractor A non-null extractor to add.
		@exception NullPointerException for <tt>extractor</tt>
	**/

	public synchronized void addExtractor(HttpExtractor extractor)
		{
		// Priority 1000 extractors keep their insertion order at the end. All others go to index
		// 0, so they run in reverse order of addition, ahead of every priority 1000 extractor.
		if( extractor.getPriority() == 1000 )
			{
			getObservableList().add(extractor);
			// A null active set means "all active" and is rebuilt from _extractors on demand. An
			// explicit set is updated so the new extractor takes part immediately.
			if( _active_extractors != null )
				_active_extractors = (HttpExtractor[]) ArrayUtils.addTo(_active_extractors, extractor);
			}
		else
			{
			getObservableList().add(0, extractor);
			if( _active_extractors != null )
				_active_extractors = (HttpExtractor[]) ArrayUtils.insert(_active_extractors, extractor, 0);
			}
		}

	/**
		Add a new extractor to the extractor list.

		@param data A non-null extractor to add.
		@exception NullPointerException for <tt>data</tt>
	**/

	public void addActor(HttpExtractor data)
		{
		addExtractor(data);
		}

	/**
		Remove an HTTP extractor from the list.

		@param extractor A non-null extractor to remove.
	**/

	public synchronized void removeExtractor(HttpExtractor extractor)
		{
		getObservableList().remove(extractor);
		// Removes the extractor from the explicit active set too, so it cannot keep running after
		// leaving the list.
		if( _active_extractors != null )
			_active_extractors = (HttpExtractor[]) ArrayUtils.removeFrom(_active_extractors, extractor);
		}

	/**
		Remove an Http extractor from the list
		@param index The index to remove at
		@return the removed extractor.
	**/
	public synchronized HttpExtractor removeExtractor(int index)
		{
		// Throws for an out-of-range index, unlike getExtractor, which returns null.
		HttpExtractor result = (HttpExtractor) getObservableList().remove(index);
		if( _active_extractors != null )
			_active_extractors = (HttpExtractor[]) ArrayUtils.removeFrom(_active_extractors, result);
		return result;
		}

	/**
		Remove an extractor from the list
		@param index The index to remove at
	**/

	public void removeActor(int index)
		{
		removeExtractor(index);
		}

	/**
	 * Remove an extractor from the list
	 *
	 * @param data The extractor to remove.
	 */

	public void removeActor(HttpExtractor data)
		{
		removeExtractor(data);
		}

	/**
		Return the number of extractors in the list.
		@return the number of extractors in the list.
	**/

	public int size()
		{
		return _extractors.size();
		}

	/**
		Get the HTTP extractor at the specified index.

		@param index the index of the extractor to return
		@return the HTTP extractor at the specified location the list, or <tt>null</tt> if the index is out of range.
	**/

	public HttpExtractor getExtractor(int index)
		{
		// Out-of-range indexes, including negative ones, give null rather than an exception.
		return (index < 0 || index >= size()) ? null : _extractors.get(index);
		}

	/**
	 * Return the extractor at the specified index.
	 *
	 * @param index the index of the extractor to return
	 * @return the HTTP extractor at the specified location the list.
	 */
	public HttpExtractor get(int index)
		{
		return getExtractor(index);
		}

	/**
		Replace the HTTP extractor at the specified index.

		@param index the index of the extractor to replace
		@param data the new non-null extractor to set at the specified location in the list.
		@exception NullPointerException if <tt>data</tt> is null.
	**/

	public synchronized void setActor(int index, HttpExtractor data)
		{
		if( data == null )
			throw new NullPointerException("extractor");
		// Goes through the observable list so its listeners see the replacement.
		Object removed = getObservableList().set(index, data);
		if( _active_extractors != null )
			{
			// The replaced extractor is swapped out only if it was active. An inactive one stays
			// inactive, and so does its replacement.
			int activeindex = ArrayUtils.indexOf(_active_extractors, removed);
			if( activeindex >= 0 )
				{
				// Writes to a copy, because the previous array may already have been handed out by
				// getActiveExtractors.
				_active_extractors = _active_extractors.clone();
				_active_extractors[activeindex] = data;
				}
			}
		}

	/**
	 * Return an observable list corresponding to the same data contained in this object.
	 *
	 * Warning: to avoid synchronization problems, only the "get/index" commands should be
	 * executed on the observable list.
	 *
	 * @return an observable corresponding to the same data contained in this object.
	 */
	public ObservableList getObservableList()
		{
		// Created lazily and transient, so it is rebuilt around _extractors after deserialization.
		if( _observable_list == null )
			_observable_list = new ObservableList(_extractors);
		return _observable_list;
		}

	/**
		Create a human-readable version of the extractor list.
	**/

	public String toString()
		{
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < _extractors.size(); i++ )
			{
			HttpExtractor extractor = getExtractor(i);
			buffer.append( extractor.toString() );
			buffer.append("\r\n");
			}
		return buffer.toString();
		}

	/**
	 * Remove all extractors from the list.
	 *
	 * @return the number of extractors removed.
	 */
	public synchronized int removeAllExtractors()
		{
		// Clears the list through the observable list and resets the active set to null, meaning all active.
		// An empty list leaves an explicit active set untouched.
		int num_removed = _extractors.size();
		if( num_removed > 0 )
			{
			getObservableList().clear();
			_active_extractors = null;
			}
		return num_removed;
		}

	/**
	 * Is this extractor returned by the method getActiveExtractors()?
	 *
	 * @param ex The extractor to test.
	 * @return true if this extractor is returned by the method getActiveExtractors().
	 */
	public synchronized boolean isExtractorActive(HttpExtractor ex)
		{
		// A null active set means every extractor in the list is active.
		if( _active_extractors == null )
			return true;
		return ArrayUtils.indexOf(_active_extractors, ex) >= 0;
		}

	/**
	 * Return the list of active extractors.
	 *
	 * This value is either a copy of the entire list of extractors or (for optimized
	 * processing) the actual set of extractors.
	 *
	 * Do not modify this array.
	 *
	 * @return the list of active extractors.
	 */
	public synchronized HttpExtractor[] getActiveExtractors()
		{
		if( _active_extractors == null )
			_active_extractors = (HttpExtractor[]) _extractors.toArray(new HttpExtractor[_extractors.size()]);
		return _active_extractors;
		}

	/**
	 * Set the list of active extractors.
	 *
	 * @param extractors An array of non-null extractors to apply, or <tt>null</tt> to run all extractors.
	 */
	public synchronized void setActiveExtractors(HttpExtractor[] extractors)
		{
		if( extractors != null )
			{
			// Null entries are rejected up front, and the index of the first one is reported.
			int nidx = ArrayUtils.indexOf(extractors, null);
			if( nidx >= 0 )
				throw new NullPointerException("null at index "+nidx);
			}
		// The caller's array is stored as given, not copied.
		_active_extractors = extractors;
		}


	/**
		All extractors in this list.
	**/
	private final List<HttpExtractor> _extractors;

	/**
	 * The set of active extractors, or <tt>null</tt> when all extractors are active.
	 */
	private HttpExtractor[] _active_extractors = null;

	/**
	 * Observable list wrapping _extractors.
	 */
	private transient ObservableList _observable_list = null;


		 /**
		  * Changing this breaks deserialization of previously serialized lists.
		  */
		 private static final long serialVersionUID = -4051659268016850889L;
	}
