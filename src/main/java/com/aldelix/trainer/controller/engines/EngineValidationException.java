/*
 * Validation failure for an engine whose message comes from localized text, either directly or
 * through fail().
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;

/**
 * Exception to throw for known validation failures when validating an engine.
 */
public class EngineValidationException extends Exception
{
  private static final long serialVersionUID = -3905817387214463950L;

  public EngineValidationException(final String message)
  {
    super(message);
  }

  public EngineValidationException(final String message,
                                   final Throwable cause)
  {
    super(message, cause);
  }

  static void fail(final String key, final Object[] resources)
      throws EngineValidationException
  {
    // Always throws. The text is looked up under the key prefixed with
    // "EngineValidationException.", with the resources filled in.
    throw new EngineValidationException(TextFactory.getText("EngineValidationException." + key, resources));
  }
}
