/*
 * Double-clicks the element that the inherited locator finds, using Selenium's action chain with
 * the driver of the current browser instance. Locating and error mapping come from ElementAction,
 * and toString builds a translated step description from the locator text.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

import org.openqa.selenium.interactions.Actions;

public class DoubleClickElementAction extends ElementAction
{
	public DoubleClickElementAction()
	{
		this(ElementIdLocator.createExampleLocator());
	}

	public DoubleClickElementAction(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		// The Actions chain needs the driver as well as the element; build() then perform() runs
		// the double-click immediately.
		new Actions(execution_context.getBrowserInstance().getDriver()).doubleClick(element.getWebElement()).build().perform();
	}

	@Override
	public String toString()
	{
		// The locator text is limited to 80 characters in the description.
		return TranslatableTemplate.format(StepDescriptor.DOUBLE_CLICK.getTranslatableTemplate(),  StringUtils.limit(getLocator().toString(),80));
	}

	private static final long serialVersionUID = 7291648053827134902L;

}
