/*
 * Set that refuses an element already present by contains, throwing ArrayStoreException before
 * anything is stored or any listener is notified.
 */
package com.aldelix.model;

import java.io.Serializable;

public class UniqueSet extends Set
	implements Serializable
{
	public void addElement( Object element )
	{
		if ( contains( element ) )
			throw new ArrayStoreException( "Set member is not unique." );
		else
			super.addElement( element );
	}
	
	public void addElement( Object element, int index )
	{
		if ( contains( element ) )
			throw new ArrayStoreException( "Set member is not unique." );
		else
			super.addElement( element, index );
	}
	
	/** For serialization. */
	static final long serialVersionUID = -1715394454403274707L;
}
