/*
 * Runs a browser action against a single page element that a locator finds. prepareAction locates
 * the element, flashes it in interactive replay, and stores it in the step state under this
 * action. performAction then reads it back and hands it to the subclass's own performAction, so
 * prepareAction must run first for the same step state. The locator is the source of the action's
 * data sources, and LOCATOR lets generic code read or swap the locator on a step.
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

import org.openqa.selenium.ElementNotInteractableException;

public abstract class ElementAction extends BaseBrowserAction
{
	public ElementAction(ElementLocator locator)
	{
		_locator = locator;
	}
	
	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
		// Locating happens here rather than in performAction, so any failure to find the element
		// surfaces during preparation.
		DOMElement element = this._locator.locate(execution_context,execution_context.getBrowserInstance().getDriver());
		if (execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE))
		{
			execution_context.getHiliter().flash(element);
		}
		// The step state is keyed by this action instance, which is how performAction finds this
		// exact element again.
		execution_context.getStepState().putValue(this, element);
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		// Expects the element that prepareAction stored under the same key.
		DOMElement element = (DOMElement)execution_context.getStepState().getValue(this);
		try
		{
			this.performAction(element, execution_context);
		}
		catch (ElementNotInteractableException env)
		{
			// Only a not-interactable element is turned into a visibility failure; other runtime
			// exceptions from the subclass pass through unchanged.
			throw new ElementNotVisibleFailure(element);
		}
	}

	protected abstract void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure;

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		this._locator.getDatasources(sources);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references)
	{
		// replaceReferences hands back the locator to use, so the field is reassigned rather than
		// changed in place.
		this._locator = this._locator.replaceReferences(references);
	}

	public ElementLocator getLocator()
	{
		return this._locator;
	}

	public void setLocator(ElementLocator locator)
	{
		this._locator = locator;
	}

	private ElementLocator _locator;
	private static final long serialVersionUID = 8396852626243417616L;
	/**
	 * Casts the step to SingleActionStep and its action to ElementAction, so any other step or
	 * action type throws ClassCastException; set changes the action in place and returns the same
	 * step.
	 */
	public static final Selector<Step, ElementLocator> LOCATOR = new Selector<Step, ElementLocator>()
	{
		@Override
		public ElementLocator get(Step step)
		{
			SingleActionStep single = (SingleActionStep)step;
			ElementAction action = (ElementAction)single.getAction();
			return action.getLocator();
		}

		@Override
		public Step set(Step step, ElementLocator locator)
		{
			SingleActionStep single = (SingleActionStep)step;
			ElementAction action = (ElementAction)single.getAction();
			action.setLocator(locator);
			return step;
		}
	};
}
