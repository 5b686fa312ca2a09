package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Encapsulates the condition for determining whether a UI
 * element is present on the page.
 */
public class ElementExistsCondition
extends ElementCondition
{
	public ElementExistsCondition(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element)
	{
		// Reached only when the element was located, so it exists. A missing element is handled by
		// the base class, which gives false.
		return new ConditionEvaluationResult(true, TextFactory.getText("ElementExistsCondition.true.message", new Object[]{element}));
	}

	private static final long serialVersionUID = 6216624530651736514L;
}
