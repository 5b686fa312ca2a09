package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.DataSourceRenderer;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A step of a stepped (real-browser) testcase: a single action or a group of steps.
 */
public interface Step extends ToStep, ITestcaseStep, Serializable
{
	/**
	 * Locates the elements the step needs and gets ready to perform it.
	 */
	public void prepareStep(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

	/**
	 * Performs the step; only acts when the preparation succeeded.
	 */
	public void performStep(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

	/**
	 * @return the custom description if one is set, else the default description
	 */
	public String getDescription();

	public String getCustomDescription();

	public Step setCustomDescription(String description);

	public String getDefaultDescription();

	public void setMetricsEnabled(boolean enabled);

	public boolean isMetricsEnabled();

	public Long getDuration();

	public void setDuration(Long duration);

	public PageDurationGoal getDurationGoal();

	public void setDurationGoal(PageDurationGoal goal);

	public void setFailOnLocatorError(boolean fail);

	public boolean isFailOnLocatorError();

	/**
	 * @return a deep copy of this step in which every step has a new id
	 */
	public Step copy();

	public void touch();

	public long lastEditedMillis();

	public boolean isBreakpoint();

	public void setBreakpoint(boolean on);

	/**
	 * @return whether this step or one of its descendants has the given id
	 */
	public boolean contains(ToStepID id);

	public void getDatasources(Collection<DataSource<RealBrowser>> sources);

	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references);

	/**
	 * @return the action of a single action step, {@code null} for a compound step
	 */
	public BrowserAction getAction();

	public List<Step> getChildSteps();

	/**
	 * @return this step or the descendant with the given id, {@code null} if there is none
	 */
	public Step getStep(ToStepID id);

	public void setRecordedEventId(Object id);

	public Object getRecordedEventId();

	/**
	 * @return the ids of this step and of all its descendants
	 */
	public Set<StepID> getAllIds();

	/**
	 * @return the url a step that goes to a url navigates to; {@code null} for other steps, which
	 *         start wherever the browser is
	 */
	@Override
	public default String getURL()
	{
		BrowserAction action = getAction();
		if (action instanceof GotoUrlAction)
		{
			return DataSourceRenderer.renderToText(((GotoUrlAction)action).getSource());
		}
		return null;
	}
}
