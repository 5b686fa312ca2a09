/*
 * Groups subcommands under one name: option parsing stops at the first plain argument, and the
 * remaining words go to its own command set, which shares the parent's parser. As a parent itself,
 * it prefixes its children's syntax with its own path.
 */
package com.dalvinia.agent.commands;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class CompoundCommand extends AgentCommand implements CommandParent
{
	public CompoundCommand(String namekey, CommandParent parent)
	{
		super(namekey, parent);
		_commands = new CommandSet(parent.getCommandSet());
	}

	@Override
	protected void execute(CommandLine cl) throws ParseException
	{
		_commands.processCommandLine(cl.getArgList());
	}

	@Override
	public CommandSet getCommandSet()
	{
		return _commands;
	}
	
	@Override
	public StringBuilder getSyntax()
	{
		return super.getSyntax();
	}
	
	protected final CommandSet _commands;
}
