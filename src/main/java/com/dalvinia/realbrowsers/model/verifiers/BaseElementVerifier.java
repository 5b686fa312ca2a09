/*
 * Adds an element locator, kept for subclasses, to the failure description stored by BaseVerifier.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;

public abstract class BaseElementVerifier extends BaseVerifier
{
  protected ElementLocator _locator;

  
  public BaseElementVerifier(String failure_description, ElementLocator locator)
  {
    super(failure_description);
    _locator = locator;
  }
}
