/*
 * Checks whether the located element is displayed and returns that answer with a message picked by
 * it. ElementCondition supplies location, stale-element retries and inversion.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Encapsulates the condition for determining whether a UI
 * element is displayed.
 * 
 */
public class ElementVisibleCondition
extends ElementCondition
{
	public ElementVisibleCondition(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element)
	{
		// If this throws StaleElementReferenceException, ElementCondition.evaluate catches it and
		// locates the element again.
		boolean result = element.getWebElement().isDisplayed();
		
		String description;
		if ( result )
		{
			// The element itself is the format argument, so the message shows its text form.
			description = TextFactory.getText("ElementVisibleCondition.true.message", new Object[]{element});
		}
		else
		{
			description = TextFactory.getText("ElementVisibleCondition.false.message", new Object[]{element});
		}
		
		return new ConditionEvaluationResult(result, description);
	}

	private static final long serialVersionUID = -3429937284136204242L;

}
