/*
 * Checks the current page source for a literal substring, passing when it is found, or when it is
 * absent if _error_if_present is set.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class TextInPageSourceVerifier extends BaseVerifier
{
  String  _text;
  boolean _error_if_present;

  
  public TextInPageSourceVerifier(String failure_description, String text, boolean error_if_present)
  {
    super(failure_description);
    _text = text;
    _error_if_present = error_if_present;
  }

  
  public TextInPageSourceVerifier(String failure_description, String text)
  {
    super(failure_description);
    _text = text;
    _error_if_present = false;
  }

  
  @Override
  public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
  {
    // contains is a case-sensitive literal match, not a pattern.
    boolean present = context.getBrowserInstance().getDriver().getPageSource().contains(_text);
    
    // Example: text found with _error_if_present true gives false, failing verification.
    return (_error_if_present ? !present : present);
  }
}
