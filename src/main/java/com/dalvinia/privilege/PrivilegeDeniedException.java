package com.dalvinia.privilege;

/**
 *
 * Standard mechanism to report a denied privilege when throw
 * semantics are preferred to simply returning a reasonable default.
 *
 */

public class PrivilegeDeniedException
  extends Exception
{
  /**
   * The message is the error's short description, so a null error throws NullPointerException.
   */
  public PrivilegeDeniedException(PrivilegeDeniedError error)
  {
    super(error.getDescription());
    _error = error;
  }

  public PrivilegeDeniedError getError()
  {
    return _error;
  }

  private final PrivilegeDeniedError _error;
}
