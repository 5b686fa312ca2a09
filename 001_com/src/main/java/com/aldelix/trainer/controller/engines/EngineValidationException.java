/*
 * Checked exception for engine validation failures, with a helper that builds the message from
 * localized text and throws it.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;

/**
 * Generic exception that allows constructors and methods to fail with a category.
 *
 */
public class EngineValidationException extends Exception {
    private static final long serialVersionUID = -3905817387214463950L;
    public EngineValidationException(String message) {
        super(message);
    }
    public EngineValidationException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * The text key is the simple class name, a dot, then key, so key "x" looks up
     * EngineValidationException.x with resources filled in.
     */
    static void fail(String key, Object[] resources) throws EngineValidationException {
        throw new EngineValidationException(TextFactory.getText(EngineValidationException.class.getSimpleName()+"."+key,resources));
    }
}
