package com.aldelix.model;

import com.aldelix.util.FastVector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * A set designed as a model class for user-interface components.
 * Set changes are multicast to all listeners.
 *
 */
public class Set implements iSet, java.io.Serializable
{		
	public Enumeration elements()
	{
		return _vec.elements();
	}
	
	public int size()
	{
		return _vec.size();
	}
	
	public void addSetListener( iSetListener listener )
	{
		if ( _vecListeners == null )
			_vecListeners = new FastVector();
		_vecListeners.addElement( listener );
		SetEvent event = new SetEvent(
			this, null, SetEvent.cAllElementsAdded );
		listener.setEventOccurred( event );
	}
	
	public void removeSetListener( iSetListener listener )
	{
		if ( _vecListeners == null )
			_vecListeners = new FastVector();
		_vecListeners.removeElement( listener );
	}

	public Object elementAt( int index )
	{
		return _vec.elementAt( index );
	}
	
	public int indexOf( Object element )
	{
		return _vec.indexOf( element );
	}
	
	public boolean contains( Object element )
	{
		return _vec.contains( element );
	}
	
	public void addElement( Object element )
	{
		_vec.addElement( element );
		notifyListeners( element, SetEvent.cElementAdded );
	}
	
	public void addElement( Object element, int index )
	{
		_vec.insertElementAt( element, index );
		notifyListeners( element, SetEvent.cElementAdded );
	}
	
	public void removeElement( Object element )
	{
		_vec.removeElement( element );
		notifyListeners( element, SetEvent.cElementRemoved );
	}
	
	public void removeAll()
	{
		_vec.removeAllElements();
		notifyListeners( null, SetEvent.cAllElementsRemoved );
	}

	/**
	 * Notifies all of the listeners of this set of a change.
	 * @param element The element that was changed (added to, deleted from,
	 *  or changed).
	 * @param iType Type of modification (value from SetEvent).
	 */
	public void notifyListeners( Object element, int iType )
	{
		if ( _vecListeners == null )
			return;
		
		Enumeration e = _vecListeners.elements();
		
		while ( e.hasMoreElements() )
		{
			iSetListener l = (iSetListener)e.nextElement();
			SetEvent event = new SetEvent( this, element, iType );
			l.setEventOccurred( event );
		}
	}
	
	/** Sets a specific element, and then notifies listeners of the change. */
	public void setElement( Object _element, int index )
	{
		_vec.setElementAt( _element, index );
		notifyListeners( _element, SetEvent.cElementChanged );
	}
	
	public Enumeration getListeners()
	{
		return _vecListeners.elements();
	}
	
	/**
	 * Called during deserialization.
	 */
	private void readObject( java.io.ObjectInputStream s )
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		s.defaultReadObject();
		
		// Be sure to initialize the transient set because it was not
		// initialized by the default deserialization:
		_vecListeners = new FastVector();
	}
	
	/** The underlying vector. */
	private FastVector _vec = new FastVector(); 

	/**
	 * The set of listeners is not serialized.
	 */
	private transient FastVector _vecListeners = new FastVector();


	/** For serialization. */
	static final long serialVersionUID = -1715394454403274707L;
}
