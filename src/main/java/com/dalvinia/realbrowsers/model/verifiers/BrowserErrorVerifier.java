/*
 * Fails verification when the browser is showing its own error page, detected differently for IE
 * and Firefox, and passes for any other page or browser.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.By;

public class BrowserErrorVerifier implements Verifier
{

  @Override
  public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
  {
    BrowserInstance bi = context.getBrowserInstance();
    
    // Only IE and Firefox instances are checked; any other BrowserInstance falls through to true.
    if (bi instanceof IEBrowserInstance)
    {
      String current_url = bi.getDriver().getCurrentUrl();
      
      // The ieframe.dll URL is a special "server side rendered page" that IE uses to render its error pages
      
      if (current_url.startsWith("res://ieframe.dll/"))
      {
        // A false result fails verification, which is then described by the fixed text returned
        // below.
        return (false);
      }
    }
    else
    if (bi instanceof FirefoxBrowserInstance)
    {
      // Firefox error pages contain this element
      
      if (!bi.getDriver().findElements(By.id("errorPageContainer")).isEmpty())
      {
        // findElements returns an empty list rather than throwing when nothing matches, so a
        // non-empty result means the error page container is present.
        return (false);
      }
    }
    
    return (true);
  }


  @Override
  public String getFailureDescription()
  {
    return ("Unexpected browser error");
  }
}
