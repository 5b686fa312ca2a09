package com.aldelix.model;

import java.util.Enumeration;

/**
 * Defines a class whose structure is a tree of its element's children
 * elements.
 *
 */
public interface iComposite
{
	/** Returns null if no children exist. */
	public Enumeration getChildren();
	/** Returns the child at the specified index. */
	public iComposite childAt( int index );
	/** Returns the index of the specified child. */
	public int indexOf( iComposite child );
	/** Appends the specified child to this element. */
	public void add( iComposite element );
	/** Inserts the specified child into the specified index.*/
	public void add( iComposite element, int index );
	/** Instructs the specified child to be removed. */
	public void remove( iComposite element );
	/** Returns the number of elements in this composite. */
	public int getCompositeSize();

	public void addCompositeListener( iCompositeListener listener );
	public void removeCompositeListener( iCompositeListener listener );
}
