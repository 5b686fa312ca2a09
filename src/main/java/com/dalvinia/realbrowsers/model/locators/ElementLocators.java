/*
 * Runs a locator against the whole page by using the browser's driver as search context.
 * TestcaseFailure passes through unchanged, and any other exception is wrapped in a new
 * TestcaseFailure.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class ElementLocators
{
	public static DOMElement locate(ElementLocator locator, SteppedTestcaseExecutionContext execution_context)
			throws TestcaseFailure
	{
		try
		{
			return locator.locate(execution_context, execution_context.getBrowserInstance().getDriver());
		}
		catch(TestcaseFailure tfe)
		{
			throw tfe;
		}
		catch(Exception e)
		{
			throw new TestcaseFailure("Locator failed in an unexpected way", e);
		}
	}
}
