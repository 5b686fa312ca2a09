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

/**
 * Defines a collection of {@link AgentCommand AgentCommands}. Commands can be added manually by using
 * {@link #addCommand(AgentCommand) addCommand} for arbitrary commands, or
 * {@link #setDefaultCommand(AgentCommand) setDefaultCommand} for the command to be executed when no arguments are
 * present.
 */
public class CommandSet
{

	/**
	 * Creates a {@code CommandSet} which uses a default <tt>PosixParser</tt> for commands.
	 */
	public CommandSet()
	{
		this(new PosixParser());
	}

	/**
	 * Creates a {@code CommandSet} which shares the argument parser of a {@code parent} CommandSet.
	 */
	public CommandSet(final CommandSet parent)
	{
		this(parent._parser);
	}

	/**
	 * Creates a {@code CommandSet} which uses the provided <tt>Parser</tt> for commands to parse their arguments.
	 */
	public CommandSet(final Parser parser)
	{
		super();
		_parser = parser;
	}

	/**
	 * Adds an {@link AgentCommand} to this set of supported commands.
	 */
	public void addCommand(final AgentCommand command)
	{
		final AgentCommand oldcommand = _commands.put(command.getName(), command);
		if (null != oldcommand && oldcommand != command)
			Debug.log.out("Duplicate command name found: " + oldcommand.getName());
	}

	/**
	 * Instantiates a {@link CommandsCommand} with this set's list of commands and makes it the default command.
	 * @param parent A {@link CommandParent} to provide for commands in the set.
	 */
	public void createCommandsCommand(final CommandParent parent)
	{
		setDefaultCommand(new CommandsCommand(_commands.keySet(), parent));
	}

	/**
	 * Adds an AgentCommand that will be invoked when no other command is named on the command line. Note that it will
	 * still be possible to invoke the AgentCommand by name, regardless of whether it is used as the default.
	 */
	public void setDefaultCommand(final AgentCommand command)
	{
		addCommand(command);
		_default_command = command;
	}

	/**
	 * Extracts a command name from the <code>args</code>, or uses the default command if no name was found. The command
	 * is looked up, and if found, its arguments are parsed and it is executed. All remaining elements of
	 * <code>args</code> will be available as command arguments.
	 */
	public void processCommandLine(List<String> args)
	{
		final AgentCommand command;
		if (args.isEmpty())
		{
			if (null == _default_command)
				return;
			command = _default_command;
		}
		else
		{
			final String cmdname = args.get(0);
			command = _commands.get(cmdname);
			if (null == command)
			{
				System.out.println(TextFactory.getText("CommandProcessor.unrecognized", new Object[]{cmdname}));
				return;
			}
			args = args.subList(1, args.size());
		}

		try
		{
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

	private AgentCommand _default_command = null;
	private final Map<String, AgentCommand> _commands = new TreeMap<String, AgentCommand>();
	private final Parser _parser;
}
