/*
 * Checked exception carrying the browser event that could not become a step; its message appends
 * the event's string form.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

public class UnsupportedEventException extends Exception 
{
	RecordedBrowserEvent _event;
	
	
	public UnsupportedEventException(RecordedBrowserEvent event)
	{
		_event = event;
	}
	
	
	public RecordedBrowserEvent getEvent()
	{
		return _event;
	}
	
	
	@Override
	public String getMessage()
	{
		return "Unable to process event:\n" + _event;
	}
}
