package com.aldelix.model;

import java.util.EventObject;
import java.util.Vector;

/**
 * Fired to notify listeners that an element has changed.
 *
 */
public class ElementEvent extends EventObject
{
	public static final int cElementChanged = 0; // element's properties changed

	public ElementEvent( iElement element )
	{
		super( element );
	}
	
	public ElementEvent( iElement element, int type )
	{
		this( element );
		_type = type;
	}
	
	public ElementEvent( iElement element, int type, Object data )
	{
		this( element, type );
		_data = data;
	}

	public int getType()
	{
		return _type;
	}
	
	public iElement getElement()
	{
		return (iElement)super.getSource();
	}
	
	public Object getData()
	{
		return _data;
	}

	/**
	 * Method for subclasses to notify all given listeners of the occurrence
	 * of an event using multicast messaging.
	 */
	public void notify( Vector listeners )
	{
		for ( int i = listeners.size() - 1; i >= 0; i-- )
		{
			try
			{
				Object listener = listeners.elementAt(i);
	
				if ( listener instanceof iElementListener )
				{
					((iElementListener)listener).elementEventOccurred( this );
				}
			}
			catch ( ArrayIndexOutOfBoundsException e ) { }
		}
	}
	
	private int _type = cElementChanged;
	private Object _data = null;
}
