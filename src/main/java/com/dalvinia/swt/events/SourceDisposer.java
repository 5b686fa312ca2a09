package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Disposes the widget that sent the event, e.g. a balloon tip once it is clicked.
 */
public class SourceDisposer implements Listener
{
	public static final SourceDisposer INSTANCE = new SourceDisposer();

	private SourceDisposer()
	{
	}

	public void handleEvent(Event event)
	{
		if (event.widget != null && !event.widget.isDisposed())
			event.widget.dispose();
	}
}
