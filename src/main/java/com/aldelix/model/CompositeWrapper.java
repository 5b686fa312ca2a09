/*
 * Adapts any object to iComposite as a childless leaf. Every tree method is a no-op or returns
 * null or zero, and listeners are never stored. Cloning copies only the reference, except that an
 * HttpTransaction is cloned through HttpTransactionFactory.
 */
package com.aldelix.model;

import com.aldelix.util.iCloneable;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * iComposite which simply wraps another object without aggregating objects
 * of the same type. It has no children and ignores listeners.
 *
 */
public class CompositeWrapper implements iComposite, Serializable, iCloneable
{
	public CompositeWrapper( Object wrapped_object )
	{
		_object = wrapped_object;
	}
	
	public Object getWrappedObject()
	{
		return _object;
	}
	
	/**
	 * Returns null rather than an empty enumeration, as iComposite documents for no children;
	 * CompositeTools checks for that null before iterating.
	 */
	public Enumeration getChildren()	{ return null; }
	public iComposite childAt( int index ) { return null; }
	public int indexOf( iComposite element ) { return 0; }
	public void add( iComposite element ) {}
	public void add( iComposite element, int index ) {}
	public void remove( iComposite element ) {}
	public int getCompositeSize()	{	return 0; }

	public void addCompositeListener( iCompositeListener listener ) {}
	public void removeCompositeListener( iCompositeListener listener ) {}
	
	public Object clone()
		throws CloneNotSupportedException
	{
		if ( !(_object instanceof HttpTransaction) )
			return new CompositeWrapper( _object );
		return new CompositeWrapper( HttpTransactionFactory.cloneTransaction((HttpTransaction)_object) );
	}
	
	/**
	 * A leaf has nothing deeper to copy, so this gives the same result as clone.
	 */
	public Object deepClone()
		throws CloneNotSupportedException
	{
		return clone();
	}

	
	private Object _object = null;
	
	/** For serialization. */
	static final long serialVersionUID = -3088679062739749390L;
}
