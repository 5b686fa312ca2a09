package com.aldelix.model;

import java.util.List;

/**
 * Composite whose elements can be stored and unstored with
 * <code>storeElement()</code> and <code>unstoreElement()</code>, which are
 * semantically like <code>add()</code> and <code>remove()</code> but do
 * not notify listeners.
 *
 */
public interface iFilteredComposite extends iComposite
{
	/**
	 * @param includeUnmatched Signals that the returned list should
	 *          also contain unmatched elements.
	 * @return The list of all elements, filtered or not.
	 */
	public List<? extends iComposite> getAllElements( boolean includeUnmatched );

	/**
	 * Stores an element at the specified location. This method should not
	 * trigger modification events.
	 */
	public void storeElement( int location, iComposite element );

	/**
	 * As with <code>storeElement()</code>, this method should not trigger
	 * modification events.
	 */
	public iComposite unstoreElement( int index );

	/**
	 * Unstores the specified element.
	 */
	public boolean unstoreElement( iComposite element );
}
