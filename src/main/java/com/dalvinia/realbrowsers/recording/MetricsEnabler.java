package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * Turns metrics on for recorded click steps that load a new page: a click is measured when the
 * browser commits a navigation before the next step is recorded.
 */
public class MetricsEnabler
{
	/**
	 * Called for each recorded step. A click step may start a page load; any other step ends the
	 * wait for the previous click's page.
	 */
	public void handleEvent(RecordedBrowserEvent event, Step step)
	{
		if (step.getAction() instanceof ClickElementAction)
		{
			_pending_step = step;
		}
		else
		{
			_pending_step = null;
		}
	}

	/**
	 * The browser committed a navigation to the url; the click that caused it is measured.
	 */
	public void urlCompleted(String url)
	{
		if (_pending_step != null)
		{
			_pending_step.setMetricsEnabled(true);
			_pending_step = null;
		}
	}

	/**
	 * A click still waiting for a page at the end of the recording loaded none.
	 */
	public void finishRecording()
	{
		_pending_step = null;
	}

	private Step _pending_step;
}
