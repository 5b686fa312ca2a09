/*
 * Ordered, indexable collection with listener registration; Set implements it and reports each
 * change through SetEvent.
 */
package com.aldelix.model;

import java.util.Enumeration;

public interface iSet
{
	public Enumeration elements();
	public int size();
	public Object elementAt( int index );
	public boolean contains( Object element );
	public int indexOf( Object element );
	public void addElement( Object element );
	public void addElement( Object element, int index );
	public void removeElement( Object element );
	public void removeAll();
	public void addSetListener( iSetListener listener );
	public void removeSetListener( iSetListener listener );
}
