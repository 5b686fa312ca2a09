/*
 * Stores the failure description given at construction and returns it unchanged from
 * getFailureDescription.
 */
package com.dalvinia.realbrowsers.model.verifiers;

public abstract class BaseVerifier implements Verifier
{
  private String _failure_description;

  
  protected BaseVerifier(String failure_description)
  {
    _failure_description = failure_description;
  }
  
  
  @Override
  public String getFailureDescription()
  {
    return (_failure_description);
  }
}
