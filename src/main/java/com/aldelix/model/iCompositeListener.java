package com.aldelix.model;

import java.util.EventListener;

public interface iCompositeListener extends EventListener
{
	/** Fired when the composite adds, removes, or modifies an object. */
	public void compositeEventOccurred( CompositeEvent event );
}
