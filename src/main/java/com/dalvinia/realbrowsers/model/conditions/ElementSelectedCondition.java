/*
 * Checks whether the located element is selected, which WebDriver reports for checkboxes, radio
 * buttons and options. The answer is paired with a message chosen by that answer and formatted
 * with the element. Location, retries and inversion come from ElementCondition.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class ElementSelectedCondition
	extends ElementCondition
{
	public ElementSelectedCondition(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected ConditionEvaluationResult evaluateElementCondition(SteppedTestcaseExecutionContext context, DOMElement element)
	{
		boolean result = element.getWebElement().isSelected();
		
		String description;
		// Both message keys must exist in the text resources, since either may be looked up
		// depending on the element's state.
		if ( result )
		{
			description = TextFactory.getText("ElementSelectedCondition.true.message", new Object[]{element});
		}
		else
		{
			description = TextFactory.getText("ElementSelectedCondition.false.message", new Object[]{element});
		}
		
		
		return new ConditionEvaluationResult(result, description);
	}

	private static final long serialVersionUID = -6160591989392586683L;

}
