package com.dalvinia.realbrowsers.model.testcase.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The log of a replay's own events. It hears every event recorded during the replay, stamps it
 * with the time elapsed since the first event and keeps it in order.
 */
public class BrowserTestcaseExecutionLog extends BrowserTestcaseLog implements BrowserTestcaseEventListener
{
	public BrowserTestcaseExecutionLog()
	{
		super(BrowserTestcaseReplayLogType.Testcase);
	}

	@Override
	public synchronized void eventReceived(BrowserTestcaseEvent event)
	{
		long now = System.currentTimeMillis();
		if (_events.isEmpty())
		{
			_start_time = now;
		}
		event.setElapsedTime(now - _start_time);
		_events.add(event);
	}

	/**
	 * @return a snapshot of the events in the order they were recorded
	 */
	public synchronized List<BrowserTestcaseEvent> getEvents()
	{
		return Collections.unmodifiableList(new ArrayList<BrowserTestcaseEvent>(_events));
	}

	/**
	 * One line per event: the elapsed time in milliseconds and the event's description.
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (BrowserTestcaseEvent event : _events)
		{
			sb.append(event.getElapsedTime());
			sb.append(" ms: ");
			sb.append(event.getHumanReadableDescription());
			sb.append("\n");
		}
		return sb.toString();
	}

	private final List<BrowserTestcaseEvent> _events = new ArrayList<BrowserTestcaseEvent>();
	private long _start_time;

	private static final long serialVersionUID = 2856395618830346401L;
}
