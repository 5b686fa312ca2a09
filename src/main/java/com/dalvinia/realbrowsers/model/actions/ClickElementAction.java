/*
 * Element action that clicks the DOM element its locator found during preparation. The no-argument
 * constructor starts from an example id locator. The display text fills the CLICK template with
 * the locator text, cut to 80 characters.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

public class ClickElementAction extends ElementAction
{
	public ClickElementAction()
	{
		this(ElementIdLocator.createExampleLocator());
	}
	
	public ClickElementAction(ElementLocator locator)
	{
		super(locator);
	}

	@Override
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		// The element was located and stored by ElementAction.prepareAction; an
		// ElementNotVisibleException from this click is turned into ElementNotVisibleFailure
		// there.
		element.getWebElement().click();
	}
	
	@Override
	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.CLICK.getTranslatableTemplate(), StringUtils.limit(getLocator().toString(), 80));
	}
	
	private static final long serialVersionUID = -4135938731476522205L;
}
