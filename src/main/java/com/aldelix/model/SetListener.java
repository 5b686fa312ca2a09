package com.aldelix.model;

/** Listener that ignores all set events. */
public class SetListener implements iSetListener
{
	public void setEventOccurred( SetEvent event )
	{
		// Catch-all method.
	}
}
