package com.aldelix.browser;

/**
 * Thrown when the system proxy cannot be changed because no administrator password has been
 * stored to authorise the change.
 */
public class NoPasswordException extends Exception
{
    public NoPasswordException()
    {
        super("no administrator password set");
    }

    private static final long serialVersionUID = 1L;
}
