/*
 * Moves the mouse pointer onto an element that ElementAction has already located, using a Selenium
 * Actions chain.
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

/** Moves the mouse over the given element.
 */
@Deprecated // same as MoveMouseAction
public class HoverAction extends ElementAction {
	
	public HoverAction() {
		// The no-argument form starts from ElementIdLocator's example locator.
		this(ElementIdLocator.createExampleLocator());
	}
	
	/**
	 * @param locator The locator used to find the element.
	 */
	public HoverAction(ElementLocator locator) {
		super(locator);
	}

	//! Implements Action.performAction().
	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		Actions actions = new Actions(execution_context.getBrowserInstance().getDriver());
		// build() turns the queued move into one composite action and perform() sends it to the
		// browser; without perform() nothing happens.
		actions.moveToElement(element.getWebElement()).build().perform();
	}		
		
	@Override
	public String toString() {
		// Uses the HOVER template with the locator text cut to 80 characters.
		return TranslatableTemplate.format(StepDescriptor.HOVER.getTranslatableTemplate(), StringUtils.limit(getLocator().toString(), 80));
	}
	private static final long serialVersionUID = 5122397855690338130L;

}
