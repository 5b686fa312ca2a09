package com.dalvinia.agent.commands;

import org.apache.commons.cli.HelpFormatter;

/**
 * Holds a set of agent commands: the command processor itself or a compound command.
 */
public interface CommandParent
{
	/** @return the commands this parent dispatches to */
	CommandSet getCommandSet();

	/** @return the formatter used to print the commands' messages and help */
	HelpFormatter getHelpFormatter();

	/** @return a new builder holding the command line that leads to this parent's commands */
	StringBuilder getSyntax();
}
