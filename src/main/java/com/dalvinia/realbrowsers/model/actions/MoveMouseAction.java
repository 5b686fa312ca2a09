/*
 * Moves the mouse pointer onto a page element resolved by the inherited locator, by building and
 * performing a single Selenium Actions move.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.StringUtils;

import org.openqa.selenium.interactions.Actions;

public class MoveMouseAction extends ElementAction {

	public MoveMouseAction() {
		// The default locator matches by an id taken from a fixed value source holding the text
		// id.
		this(new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "id")));
	}
	
	/**
	 * @param locator The locator used to find the element.
	 */
	public MoveMouseAction(ElementLocator locator) {
		super(locator);
	}

	//! Implements Action.performAction().
	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		// The element arrives already located; only the pointer moves, and no click or key press
		// follows.
		new Actions(execution_context.getBrowserInstance().getDriver()).moveToElement(element.getWebElement()).build().perform();
	}		
		
	@Override
	public String toString() {
		// Shares the HOVER template with HoverAction, so both kinds of step read the same in a
		// listing; the locator text is cut to 80 characters.
		return TranslatableTemplate.format(StepDescriptor.HOVER.getTranslatableTemplate(), 
				StringUtils.limit(getLocator().toString(), 80));
	}
	private static final long serialVersionUID = 5122397855690338130L;

}
