/*
 * Passes when a located element's displayed state matches the expected visibility, which defaults
 * to visible.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class VisibleVerifier extends BaseElementVerifier
{
  public VisibleVerifier(String failure_description, ElementLocator locator)
  {
    super(failure_description, locator);
  }
  
  
  public VisibleVerifier(String failure_description, ElementLocator locator, boolean visible)
  {
    super(failure_description, locator);
    _visible = visible;
  }
  

  @Override
  public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
  {
    DOMElement element;
    try
    {
      element = ElementLocators.locate(_locator, context);
    }
    catch (ElementLocatorFailure elf)
    {
      // An element that cannot be located counts as not visible, so this passes when invisibility
      // is expected and fails otherwise.
      return (!_visible);
    }
      
    // isDisplayed is reached only after a successful locate, and its result is inverted when
    // _visible is false.
    if (_visible)
      return (element.getWebElement().isDisplayed());
    else
      return (!element.getWebElement().isDisplayed());
  }
  
  
  /**
   * Initialized before constructor bodies run, so the three-argument constructor overrides this
   * default.
   */
  private boolean _visible = true;
}
