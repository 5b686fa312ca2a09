package com.dalvinia.analyzer.testvalidation;

/**
 * This unchecked exception type is thrown by {@link ReplayInvalidationListener}
 * to indicate that the testcase configuration is not correct to be replayed.
 */
public class ReplayValidationFailure extends RuntimeException {
    public ReplayValidationFailure(String message) {
        super(message);
    }
    /**
     * The message becomes the cause's toString(), so the cause's text is kept.
     */
    public ReplayValidationFailure(Throwable cause) {
        super(cause);
    }
    /**
     * Kept fixed so that serialized failures still deserialize.
     */
    private static final long serialVersionUID =8898019402065202510L;
}
