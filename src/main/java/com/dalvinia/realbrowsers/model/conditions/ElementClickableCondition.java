package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Encapsulates the condition for determining whether a UI
 * element is clickable.
 * This does not really test whether a UI element is clickable; it
 * checks whether the element is enabled.
 */
public class ElementClickableCondition
		extends ElementCondition
{
	public ElementClickableCondition(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element)
	{
		// This is not clickable exactly, only enabled.
		boolean result = element.getWebElement().isEnabled();
		
		String description;
		if ( result )
		{
			// These message keys use the ElementEnabledCondition prefix. getDescription() uses
			// this class's own name, ElementClickableCondition, so both sets of keys must exist.
			description = TextFactory.getText("ElementEnabledCondition.true.message", new Object[]{element});
		}
		else
		{
			description = TextFactory.getText("ElementEnabledCondition.false.message", new Object[]{element});
		}
		
		// Not inverted here; ElementCondition.evaluate applies any inversion afterwards.
		return new ConditionEvaluationResult(result, description);
	}

	private static final long serialVersionUID = -4810122928897266202L;

}
