package com.dalvinia.commandline;

/**
 * Runs one command of the command line.
 */
public interface CLIHandler
{
	/**
	 * @param args the arguments after the command word
	 * @return the exit code of the command
	 */
	int execute(String[] args);
}
