package com.dalvinia.privilege;

/**
 * Activating or deactivating a license with the vendor's support servlet failed.
 */
public class ActivationException extends LicenseException
{
    private static final long serialVersionUID = 1L;

    public ActivationException(String message)
    {
        super(message);
    }

    public ActivationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ActivationException(Throwable cause)
    {
        super(cause);
    }
}
