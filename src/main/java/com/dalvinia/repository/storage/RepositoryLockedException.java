package com.dalvinia.repository.storage;

import java.io.IOException;

/**
 * Thrown when a repository file is locked because it is open in another program.
 */
public class RepositoryLockedException extends IOException
{
	public RepositoryLockedException()
	{
		super("The repository is in use by another program");
	}

	public RepositoryLockedException(Throwable cause)
	{
		super("The repository is in use by another program", cause);
	}

	private static final long serialVersionUID = 2851940267106391873L;
}
