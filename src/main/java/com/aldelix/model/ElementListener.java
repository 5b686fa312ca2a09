package com.aldelix.model;

/** Listener that ignores all element events. */
public class ElementListener implements iElementListener
{
	public void elementEventOccurred( ElementEvent event )
	{
		// Catch-all method.
	}
}
