/*
 * A single shared locator that owns no datasource and instead borrows the locator of a later step.
 * When asked to locate, it flattens the testcase's steps, finds the current step, and walks
 * forward to the first single-action step whose action is an element action. It then hands that
 * step's locator the same contexts. A navigation action reached first, or the end of the list,
 * gives no locator and therefore an ElementLocatorFailure.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.NavigationAction;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.List;

import org.openqa.selenium.SearchContext;

public enum ElementLocatedInNextStep implements ElementLocator
{
	ELEMENT_LOCATED_IN_NEXT_STEP;
	
	private static final long serialVersionUID = -2241062325878214189L;

	@Override
	public String getDescription(String parameter)
	{
		// The parameter is ignored, so every call returns the same text.
		return TextFactory.getText("ElementLocatedInNextStep.description");
	}

	@Override
	public DOMElement locate(SteppedTestcaseExecutionContext execution_context, SearchContext search_context)
		throws TestcaseFailure
	{
		ElementLocator locate_this = getElementLocatedInNextStep(execution_context);
		if(locate_this != null)
			return locate_this.locate(execution_context, search_context);
		throw new ElementLocatorFailure(toString(), null);
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources)
	{
		//  Nothing to do
	}

	@Override
	public ElementLocatedInNextStep replaceReferences(DataSourceReplacementContext references)
	{
		// With no datasources there is nothing to replace, so the single instance is returned.
		return this;
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("ElementLocatedInNextStep.description");
	}

	public static ElementLocator getElementLocatedInNextStep(SteppedTestcaseExecutionContext execution_context)
	{
		Step step = execution_context.getVirtualUser().getCurrentTestcaseStep();
		List<Step> steps = Steps.getAllDescendants((execution_context.getVirtualUser().getTestCase().toStep()));
		// indexOf returns -1 when the current step is not in the flattened list, and the scan then
		// starts at the first step.
		int index = steps.indexOf(step);
		
		for(int x=index + 1; x<steps.size(); x++)
		{
			// Steps that are not single-action steps, and single-action steps with other kinds of
			// action, are passed over.
			if(steps.get(x) instanceof SingleActionStep)
			{
				Step next_step = steps.get(x);
				BrowserAction action = next_step.getAction();
				if(action instanceof ElementAction)
				{
					return ((ElementAction)action).getLocator();
				}
				else if(action instanceof NavigationAction)
				{
					return null;
				}
			}
		}
		return null;
	}

}
