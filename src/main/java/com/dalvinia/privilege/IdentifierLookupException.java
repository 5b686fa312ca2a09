package com.dalvinia.privilege;

/**
 * The identifier of this user's license installation could not be read or created.
 */
public class IdentifierLookupException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IdentifierLookupException(String message)
    {
        super(message);
    }

    public IdentifierLookupException(Throwable cause)
    {
        super(cause);
    }
}
