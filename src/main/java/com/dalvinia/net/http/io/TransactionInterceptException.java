/*
 * Checked exception that carries an optional message and cause through the four standard Exception
 * constructors, with a fixed serialVersionUID for serialization.
 */
package com.dalvinia.net.http.io;

public class TransactionInterceptException
    extends Exception
{
    public TransactionInterceptException()
    {
        super();
    }

    public TransactionInterceptException(String message)
    {
        super(message);
    }

    public TransactionInterceptException(Throwable cause)
    {
        super(cause);
    }

    public TransactionInterceptException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = 472449223482301177L;
}
