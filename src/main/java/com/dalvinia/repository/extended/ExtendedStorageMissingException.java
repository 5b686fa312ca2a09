package com.dalvinia.repository.extended;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when an extended repository's folder of stored items is missing beside its file.
 */
public class ExtendedStorageMissingException extends IOException
{
	public ExtendedStorageMissingException(File repository_file)
	{
		super("The stored items of " + repository_file + " are missing");
		_file = repository_file;
	}

	public File getRepositoryFile()
	{
		return _file;
	}

	private final File _file;
	private static final long serialVersionUID = -4185029941628870712L;
}
