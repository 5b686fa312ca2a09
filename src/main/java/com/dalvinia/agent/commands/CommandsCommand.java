/*
 * Prints a localized header and then each name from the given set, tab-indented, one per line;
 * given a live key set, the list reflects commands added later.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.TextFactory;

import java.util.Set;

import org.apache.commons.cli.CommandLine;

public class CommandsCommand extends AgentCommand
{
	public CommandsCommand(Set<String> commands, CommandParent parent)
	{
		super("commands", parent);
		_commands = commands;
	}

	@Override
	protected void execute(CommandLine cl)
	{
		System.out.println(TextFactory.getText("CommandsCommand.header"));
		for (String cmd : _commands)
		{
			System.out.print('\t');
			System.out.println(cmd);
		}
	}
	
	private final Set<String> _commands;
}
