/*
 * Keeps named commands in a sorted map and dispatches one tokenized command line at a time. The
 * first token picks the command, and the rest is parsed against that command's options by a shared
 * commons-cli parser before being passed to execute. An empty line runs the default command if one
 * is set. Unknown names, parse errors and runtime failures are printed rather than thrown, so the
 * caller's input loop keeps running.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;

public class CommandSet
{
	public CommandSet(Parser parser)
	{
		_parser = parser;
	}
	
	public CommandSet()
	{
		this(new PosixParser());
	}
	
	/**
	 * Only the parser is shared with the parent; the new set starts with no commands.
	 */
	public CommandSet(CommandSet parent)
	{
		this(parent._parser);
	}
	
	public void addCommand(AgentCommand command)
	{
		final AgentCommand oldcommand = _commands.put(command.getName(), command);
		// A same-name replacement is logged but still takes effect, so the last command added
		// wins; re-adding the same instance stays silent.
		if (oldcommand != null && oldcommand != command)
		{
			Debug.log.out("Duplicate command name found: " + oldcommand.getName());
		}
	}
	
	public void createCommandsCommand(CommandParent parent)
	{
		// The key set is a live view of the TreeMap, so commands added later are still listed, in
		// sorted order.
		setDefaultCommand(new CommandsCommand(_commands.keySet(), parent));
	}
	
	public void setDefaultCommand(AgentCommand command)
	{
		addCommand(command);
		_default_command = command;
	}
	
	public void processCommandLine(List<String> args)
	{
		final AgentCommand command;
		if (args.isEmpty())
		{
			if (_default_command == null) return;
			command = _default_command;
		}
		else
		{
			final String cmdname = args.get(0);
			command = _commands.get(cmdname);
			if (command == null)
			{
				System.out.println(TextFactory.getText("CommandProcessor.unrecognized", new Object[]{cmdname}));
				return;
			}
			args = args.subList(1, args.size());
		}
		
		try
		{
			// Passing true stops option parsing at the first non-option token and leaves it and
			// everything after it as plain arguments, which lets a compound command hand on a
			// subcommand line intact.
			command.execute(_parser.parse(command.getOptions(), args.toArray(StringUtils.EMPTY_STRING_ARRAY), true));
		}
		catch (ParseException pe)
		{
			System.out.println(TextFactory.getText("CommandProcessor.syntax_error"));
			System.out.println(pe);
		}
		catch (RuntimeException re)
		{
			System.err.println(TextFactory.getText("CommandProcessor.command_error", new Object[]{command.getName()}));
			System.err.println(re);
		}
	}
	
	private       AgentCommand _default_command = null;
	private final Map<String, AgentCommand> _commands = new TreeMap<String, AgentCommand>();
	private final Parser                    _parser;
}
