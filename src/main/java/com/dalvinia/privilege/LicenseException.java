package com.dalvinia.privilege;

/**
 * A license could not be read, validated, installed or saved.
 */
public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LicenseException(Throwable cause)
    {
        super(cause);
    }
}
