/*
 * Enumerates only the Properties keys that begin with a given prefix, always holding the next
 * match ready so hasMoreElements can answer without consuming a key.
 */
package com.dalvinia.util;

import java.util.Enumeration;
import java.util.Properties;

class MapEnumeration
implements Enumeration
{
	public MapEnumeration( final Properties from_properties , final String the_match )
	{
		this._keys = from_properties.keys();
		this._match = the_match;
		// Fetch the first match now; an empty result makes hasMoreElements false at once.
		this.getNextElement();
	}
	/**
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements()
	{
		return( this._next_element != null );
	}

	/**
	 * @see java.util.Enumeration#nextElement()
	 */
	@Override
	public Object nextElement()
	{
		Object result = this._next_element;
		// Advance before returning so _next_element always holds the match after the one handed
		// out.
		this._next_element = this.getNextElement();
		return result;
	}
	
	private Object getNextElement()
	{
		this._next_element = null;
		while( this._keys.hasMoreElements() )
		{
			String sTemp = (String)this._keys.nextElement();
			// Index 0 means the key starts with _match.
			if( sTemp.indexOf(this._match) == 0 ) 
			{
				return( this._next_element = sTemp );
			}
		}
		return( this._next_element );
	}

	private Enumeration _keys;
	private String _match;
	private Object _next_element;
}
