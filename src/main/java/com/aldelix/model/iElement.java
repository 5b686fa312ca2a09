package com.aldelix.model;

/**
 * Represents a component of the model which fires events when
 * its properties are changed.
 *
 */
public interface iElement
{ 
	public void addElementListener( iElementListener listener );
	public void removeElementListener( iElementListener listener );
}
