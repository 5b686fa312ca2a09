/*
 * Moves the WebDriver's focus into a frame element. The element is found through the
 * ElementLocator kept by ElementAction, and that resolved element is handed to performAction.
 * Later steps then act inside the frame until focus is switched again, for example by
 * SelectDefaultFrameAction.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

public class SelectFrameAction extends ElementAction
{
	/**
	 * Creates a select frame action with an example locator
	 */
	public SelectFrameAction()
	{
		// A new step gets an example id locator that the user is expected to edit.
		this(ElementIdLocator.createExampleLocator()); 
	}
	
	public SelectFrameAction(ElementLocator locator)
	{
		super(locator);
	}

  	/**
	 * @see com.dalvinia.realbrowsers.model.actions.ElementAction#performAction(com.dalvinia.realbrowsers.model.elements.DOMElement, com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{ 
		// The located element's WebElement is passed directly to frame(), so the frame is selected
		// by element rather than by name or index.
		execution_context.getBrowserInstance().getDriver().switchTo().frame(element.getWebElement());
	}
 
 	/**
	 * @see com.dalvinia.realbrowsers.model.actions.SingleAction#toString()
	 */
	@Override
	public String toString()
	{
		// The description shows the locator text, limited to 80 characters.
		Object[] args = { StringUtils.limit(getLocator().toString(), 80) };
		
 		return TranslatableTemplate.format(StepDescriptor.SELECT_FRAME.getTranslatableTemplate(), args);
	}
 
	private static final long serialVersionUID = 2157407233329847481L;
	  
}
