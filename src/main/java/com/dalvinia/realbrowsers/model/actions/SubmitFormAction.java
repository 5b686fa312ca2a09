/*
 * Submits the form that contains a given element by calling Selenium's submit on the element's
 * underlying WebElement. A missing form is turned into a SubmitFormFailure that names the
 * element's locator, and the same locator feeds the display text.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.SubmitFormFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.NoSuchElementException;

public class SubmitFormAction extends ElementAction
{
  
  /**
   * Constructor.
   * 
   * @param locator
   */
  public SubmitFormAction(ElementLocator locator)
  {
    super(locator);
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.ElementAction#performAction(com.dalvinia.realbrowsers.model.elements.DOMElement,
   *      com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
   */
  @Override
  protected void performAction(DOMElement element, SteppedTestcaseExecutionContext execution_context)
      throws TestcaseFailure
  {
    try
    {
      // Selenium's submit throws NoSuchElementException when the element is not inside a form, so
      // that case is rethrown as a form failure with the original exception kept as its cause.
      element.getWebElement().submit();
    }
    catch(NoSuchElementException e)
    {
      throw new SubmitFormFailure("Element " + getLocator() + " is not in a form.", e);
    }
  }
  
  /**
   * @see com.dalvinia.realbrowsers.model.actions.BaseBrowserAction#toString()
   */
  @Override
  public String toString()
  {
    // The locator is passed as the text argument, so the description names the targeted element.
    return TextFactory.getText("SubmitFormAction.event", getLocator());
  }
  
  private static final long serialVersionUID = -6279377699194824300L;
}
