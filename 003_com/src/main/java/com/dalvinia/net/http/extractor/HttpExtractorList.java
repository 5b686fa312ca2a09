/*
 * Holds a response's extractors in one list plus an optional array naming which ones fire and in
 * what order. A null active array means every extractor fires. getActiveExtractors snapshots the
 * list on its first call, and from then on adds, removes and replacements update both. Dependent
 * extractors go to the end and all others to the front. Mutating methods are synchronized and
 * write through an observable wrapper built over the same list that size and getExtractor read.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

public final class HttpExtractorList implements ActorList<HttpExtractor>, Serializable
{
	public HttpExtractorList()
	{
		_extractors = new ArrayList<HttpExtractor>(3);
	}

	/**
	 * The active array is shared by reference; setActor clones it before writing a slot, so a
	 * replacement in one list does not reach the other.
	 */
	public HttpExtractorList( HttpExtractorList copy )
	{
		// The extractor list and the active set are copied, so disabled extractors stay disabled.
		_extractors = new ArrayList<HttpExtractor>( copy._extractors );
		_active_extractors = copy._active_extractors;
	}

	public synchronized void addExtractor( HttpExtractor extractor )
	{
		// Example: adding dependent D to [A] gives [A, D]; adding non-dependent B then gives [B,
		// A, D], and the active array, if any, follows the same order.
		if ( extractor.getPriority() == HttpExtractor.PRIORITY_DEPENDENT )
		{
			getObservableList().add(extractor);
			if ( _active_extractors != null )
				_active_extractors = ArrayUtils.addTo(_active_extractors,extractor);
		}
		else
		{
			getObservableList().add( 0, extractor );
			if ( _active_extractors != null )
				_active_extractors = ArrayUtils.insert(_active_extractors,extractor, 0);
		}
	}

	public void addActor(HttpExtractor a) {addExtractor(a);}

	public synchronized void removeExtractor(HttpExtractor extractor)
	{
		getObservableList().remove(extractor);
		if ( _active_extractors != null )
			_active_extractors = ArrayUtils.removeFrom(_active_extractors,extractor);
	}

	public synchronized HttpExtractor removeExtractor(int extractor_index)
	{
		HttpExtractor hx = (HttpExtractor) getObservableList().remove(extractor_index);
		if ( _active_extractors != null )
			_active_extractors = ArrayUtils.removeFrom(_active_extractors,hx);
		return hx;
	}

	public void removeActor(int i)           { removeExtractor(i); }
	public void removeActor(HttpExtractor a) { removeExtractor(a); }

	public int size()
	{
		return _extractors.size();
	}

	public HttpExtractor getExtractor(int index)
	{
		if ( index < 0 || index >= size() )
			return null;

		return (HttpExtractor)(_extractors.get(index));
	}

	public HttpExtractor get(int i) {return getExtractor(i); }

	public synchronized void setActor(int index, HttpExtractor actor)
	{
		if ( actor == null ) throw new NullPointerException( "extractor" );
		// Only the replaced extractor's slot in the active array changes; if the old extractor was
		// inactive, its replacement stays inactive.
		Object old = getObservableList().set( index, actor );
		if ( _active_extractors != null )
		{
			int replacement_index = ArrayUtils.indexOf( _active_extractors, old );
			if ( replacement_index >= 0 )
			{
				_active_extractors = _active_extractors.clone();
				_active_extractors[replacement_index] = actor;
			}
		}
	}

	/**
	 * Built lazily because the field is transient and is null after deserialization.
	 */
	public ObservableList getObservableList()
	{
		if ( _observable_list == null )
			_observable_list = new ObservableList( _extractors );
		return _observable_list;
	}


	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < _extractors.size(); i++ )
		{
			buff.append( getExtractor(i).toString() );
			buff.append("\r\n");
		}
		return buff.toString();
	}

	/**
	 * Resetting the active array to null makes every extractor added afterwards active.
	 */
	public synchronized int removeAllExtractors()
	{
		int s = _extractors.size();
		if ( s > 0 )
		{
			getObservableList().clear();
			_active_extractors = null;
		}
		return s;
	}

	public synchronized boolean isExtractorActive( HttpExtractor extractor )
	{
		if(_active_extractors == null)
			return true;

		return ArrayUtils.indexOf(_active_extractors,extractor) >= 0; // linear search
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public synchronized HttpExtractor[] getActiveExtractors()
	{
		if ( _active_extractors == null )
			_active_extractors = (HttpExtractor[]) _extractors.toArray( new HttpExtractor[ _extractors.size() ] );
		return _active_extractors;
	}

	/**
	 * Passing null restores the all-active default; an array that contains null is rejected.
	 */
	public synchronized void setActiveExtractors( com.dalvinia.net.http.extractor.HttpExtractor[] extractors)
	{
		if ( extractors != null )
		{
			int index = ArrayUtils.indexOf(extractors,null);
			if ( index >= 0 ) throw new NullPointerException("null at index " + index);
		}
		_active_extractors = extractors;
	}

	/** All extractors */
	private final List<HttpExtractor> _extractors;
	/** Extractors in the order to fire */
	private HttpExtractor[]           _active_extractors = null;
	private transient ObservableList  _observable_list   = null;

	private static final long serialVersionUID = -4051659268016850889L;
}
