/*
 * Base for actions aimed at one DOM element, split into two phases. prepareAction resolves the
 * locator against the live driver, flashes the element during interactive replay, and stores it in
 * the step state keyed by this action. performAction reads it back and passes it to the subclass
 * hook, turning Selenium's not-visible error into a testcase failure. The locator also holds the
 * action's data sources, and the LOCATOR selector reads and writes it on a step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementNotVisibleFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.ElementNotVisibleException;

public abstract class ElementAction extends BaseBrowserAction
{
	private ElementLocator _locator;
	
	public ElementAction(ElementLocator locator)
	{
		_locator = locator;
	}

	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
		// A locator that cannot find the element throws TestcaseFailure here, before anything is
		// flashed or stored.
		DOMElement element = _locator.locate(execution_context, execution_context.getBrowserInstance().getDriver());
		
		if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE))
			execution_context.getHiliter().flash(element);
		
		// performAction depends on this entry, so prepareAction must run first against the same
		// step state.
		execution_context.getStepState().putValue(this, element);

	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		DOMElement element = (DOMElement) execution_context.getStepState().getValue(this);

		try
		{
			performAction(element, execution_context);
		}
		catch (ElementNotVisibleException env)
		{
			// Converts Selenium's runtime exception into the test's own failure type, carrying the
			// element that could not be acted on.
			throw new ElementNotVisibleFailure(element);
		}
	}

	protected abstract void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure;
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		_locator.getDatasources(sources);
	}
	
	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
	{
		// replaceReferences may return a different locator, so the field is reassigned rather than
		// left as it was.
		_locator = _locator.replaceReferences(references);
	}
	
	public ElementLocator getLocator()
	{
		return _locator;
	}

	public void setLocator(ElementLocator locator)
	{
		_locator = locator;
	}

	public static final Selector<Step, ElementLocator> LOCATOR = new Selector<Step, ElementLocator>()
	{
		@Override
		public ElementLocator get(Step step)
		{
			// Assumes the step is a SingleActionStep whose action is an ElementAction; any other
			// step fails the casts with ClassCastException.
			SingleActionStep single = (SingleActionStep) step;
			return ((ElementAction) single.getAction()).getLocator();
		}

		@Override
		public Step set(Step step, ElementLocator locator)
		{
			// Changes the action in place and returns the same step object.
			SingleActionStep single = (SingleActionStep) step;
			((ElementAction) single.getAction()).setLocator(locator);
			return step;
		}
	};
	
	private static final long serialVersionUID = 8396852626243417616L;
}
