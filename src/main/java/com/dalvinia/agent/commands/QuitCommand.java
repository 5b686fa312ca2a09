/*
 * Sets the processor's exit code to 0, which ends its input loop and exits the process.
 */
package com.dalvinia.agent.commands;

import org.apache.commons.cli.CommandLine;

public class QuitCommand extends AgentCommand
{
	public QuitCommand(CommandProcessor cp)
	{
		super("quit", cp);
		_processor = cp;
	}

	@Override
	protected void execute(CommandLine cl)
	{
		_processor.setExitCode(0);
	}
	
	private final CommandProcessor _processor;
}
