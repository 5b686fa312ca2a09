/*
 * Passes when an element's presence, as found by ElementLocators.locate, matches the expected
 * state, which defaults to present.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class ElementExistsVerifier extends BaseElementVerifier
{
  public ElementExistsVerifier(String failure_description, ElementLocator locator)
  {
    super(failure_description, locator);
  }
  
  
  public ElementExistsVerifier(String failure_description, ElementLocator locator, boolean is_present)
  {
    super(failure_description, locator);
    _is_present = is_present;
  }
  

  @Override
  public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
  {
    try
    {
      // The located element is discarded and a locator failure is read as absence; for example,
      // with _is_present false, a found element returns false.
      ElementLocators.locate(_locator, context);
      
      return (_is_present);
    }
    catch (ElementLocatorFailure elf)
    {
      return (!_is_present);
    }
  }
  
  
  /**
   * Field initializers run before constructor bodies, so this default of true holds for the
   * two-argument constructor and is overridden by the three-argument one.
   */
  private boolean _is_present = true;
}
