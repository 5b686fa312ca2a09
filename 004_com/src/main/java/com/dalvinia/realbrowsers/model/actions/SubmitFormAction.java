/*
 * Submits the form enclosing the located element through Selenium's WebElement.submit and reports
 * a missing form as a testcase failure.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.SubmitFormFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.NoSuchElementException;

public class SubmitFormAction extends ElementAction {

	private static final long serialVersionUID = -6279377699194824300L;

	public SubmitFormAction(ElementLocator locator) {
		super(locator);
	}

	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		try {
			element.getWebElement().submit();
		} catch (NoSuchElementException e) {
			throw new SubmitFormFailure("Element " + getLocator() + " is not in a form.", e);
		}
	}

	@Override
	public String toString() {
		// Localized text from the SubmitFormAction.event key, with the locator as its single
		// argument.
		return TextFactory.getText("SubmitFormAction.event", new Object[]{getLocator()});
	}
	
	
}
