package com.peltanor.controller.client;

/**
 * Thrown by the ControllerClient when the Controller can not be talked to, refuses a request or
 * answers with something that can not be read.
 */
public class ControllerClientException extends Exception
{
    public ControllerClientException(String message)
    {
        super(message);
    }

    public ControllerClientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
