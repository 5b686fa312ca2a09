package com.dalvinia.util.progress;

/**
 * Thrown when the user, or a failure elsewhere, cancels an operation in progress.
 */
public class CancelledOperationException extends RuntimeException
{
	public CancelledOperationException()
	{
		super();
	}

	public CancelledOperationException(String message)
	{
		super(message);
	}

	public CancelledOperationException(Throwable cause)
	{
		super(cause);
	}

	private static final long serialVersionUID = -2311896542718232941L;
}
