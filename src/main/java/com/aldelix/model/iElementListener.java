package com.aldelix.model;

import java.util.EventListener;

public interface iElementListener extends EventListener
{
	/** Fired when a property is changed. */
	public void elementEventOccurred( ElementEvent event );
}
