package com.dalvinia.analyzer.testvalidation;

/**
 * Receives notifications about filter and validator configuration problems;
 * by default each one is thrown as a {@link ReplayValidationFailure}.
 */
public class ReplayInvalidationListener {
    /**
     * Throws on the first problem, so nothing after it is checked. A subclass may override this to
     * keep going.
     */
    public void replayConditionFailed(String message) {
        throw new ReplayValidationFailure(message);
    }
}
