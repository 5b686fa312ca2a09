/*
 * Describes one change in an iComposite tree. The composite is the source and the affected child
 * is the target, with one of five type codes and an optional argument. RecursiveCompositeListener
 * reads an Integer argument as the child's index for add and remove events, and otherwise passes a
 * null index.
 */
package com.aldelix.model;

import java.util.EventObject;
import java.util.Vector;

public class CompositeEvent extends EventObject
{	
	public static final int cElementChanged		= 0; // element's properties changed
	public static final int cElementAdded			= 1;
	public static final int cElementRemoved		= 2;
	public static final int cAllElementsRemoved	= 3;
	public static final int cAllElementsAdded	= 4;
	
	public CompositeEvent( iComposite set, iComposite element, int type )
	{
		super( set );
		_element = element;
		_type = type;
	}
	
	public CompositeEvent( iComposite set, iComposite element, int type, Object args )
	{
		this( set, element, type );
		_args = args;
	}

	public int getEventType()
	{
		return _type;
	}
	
	public iComposite getTarget()
	{
		return _element;
	}
	
	public Object getSource()
	{
		return (iComposite)super.getSource();
	}

	/**
	 * Method for subclasses to notify all given listeners of the occurrence
	 * of an event using multicast messaging.
	 */
	public void notify( Vector listeners )
	{
		// Goes from the last index down to 0, so listeners receive the event in reverse order of
		// their place in the vector; entries that are not iCompositeListener are skipped.
		for ( int i = listeners.size() - 1; i >= 0; i-- )
		{
			Object listener = listeners.elementAt(i);
			if ( listener instanceof iCompositeListener )
			{
				((iCompositeListener)listener).compositeEventOccurred( this );
			}
		}
	}
	
	public void setArgs( Object args )
	{
		_args = args;
	}

	public Object getArgs()
	{
		return _args;
	}
	
	private iComposite _element;
	
	private int _type = cElementChanged;
	private Object _args = null;
}
