/*
 * Passes when the current page title contains the configured text as a case-sensitive substring,
 * so a partial title match is enough.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class TitleVerifier extends BaseVerifier
{
  String _text;
  
  
  public TitleVerifier(String failure_description, String text)
  {
    super(failure_description);
    _text = text;
  }
  
  
  @Override
  public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
  {
    String title = context.getBrowserInstance().getDriver().getTitle();
    
    // Example: text "Login" passes a title of "Login - Home".
    return (title.contains(_text));
  }
}
