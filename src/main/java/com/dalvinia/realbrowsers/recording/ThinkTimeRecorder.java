package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.Duration;

/**
 * Records the time the user paused between two recorded steps as a think step, so replay keeps
 * the user's pace. Pauses shorter than a second are not recorded.
 */
public class ThinkTimeRecorder
{
	/** Shortest pause that becomes a think step. */
	public static final long MIN_THINK_TIME_MS = 1000;

	public ThinkTimeRecorder(RealBrowserTestcaseBuilder builder)
	{
		_builder = builder;
	}

	/**
	 * Called with the event of each step before the step is added; adds a think step for the
	 * pause since the event of the previous step. The pause is rounded to whole seconds.
	 */
	public void handleEvent(RecordedBrowserEvent event)
	{
		long time = event.received_time;
		if (_last_event_time > 0 && time > 0)
		{
			long pause = time - _last_event_time;
			if (pause >= MIN_THINK_TIME_MS)
			{
				long seconds = (pause + 500) / 1000;
				_builder.addStep(new SingleActionStep(new ThinkAction(new Duration(seconds, Duration.Unit.SECONDS))));
			}
		}
		_last_event_time = time;
	}

	private final RealBrowserTestcaseBuilder _builder;
	private long _last_event_time = 0;
}
