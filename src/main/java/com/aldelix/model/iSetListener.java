package com.aldelix.model;

import java.util.EventListener;

public interface iSetListener extends EventListener
{
	/** Fired when the set adds, removes, or modifies an object. */
	public void setEventOccurred( SetEvent event );
}
