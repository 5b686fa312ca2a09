package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.repository.WptRepository;

import java.io.File;

public final class CLIUtils
{
	private CLIUtils()
	{
		// Non-instantiable
	}

	/**
	 * Open the repository file, and handle any exceptions. If there is an error
	 * the method will display a message to System.out and return null.
	 * 
	 * @return The open repository or null if there was an error.
	 */
	public static WptRepository
	OpenRepository(File file)
	{
		// Checked first so a missing path gets its own message instead of an open failure.
		if(!file.exists())
		{
			System.out.println("File does not exist: " + file.getAbsolutePath());
			return null;
		}

		WptRepository repository = new WptRepository();
		try
		{
			repository.open(file, null);
		}
		catch (Exception e)
		{
			Debug.log.out("ReplayHandler.execute() - unable to open file", e);
			System.out.println("Unable to open file: " + file.getAbsolutePath());
			return null;
		}
		// Callers must check for null; the cause has already been printed.
		return repository;
	}
}
