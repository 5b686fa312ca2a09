/*
 * Sets or deletes one system property from a command line and saves the properties immediately
 * after each change.
 */
package com.dalvinia.agent.commands;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

public class SetCommand extends AgentCommand
{
	public SetCommand(CommandParent parent)
	{
		this(SystemProperties.getInstance(), parent);
	}
	
	public SetCommand(SystemProperties props, CommandParent parent)
	{
		super("set", parent);
		_props = props;
	}

	@Override
	protected void execute(CommandLine cl) throws ParseException
	{
		final List<String> args = cl.getArgList();
		final String value;
		
		// One argument deletes the key and two store a value, so "set foo" removes foo and "set
		// foo bar" stores bar; no arguments, or a third one, throw parse exceptions that the
		// command set reports as syntax errors.
		switch (args.size())
		{
		case 0: throw new MissingArgumentException(property);
		case 1: value = null;  break;  // Delete
		case 2: value = args.get(1); break;  // Put value
		default: throw new UnrecognizedOptionException(args.get(2));
		}
		
		final String key = args.get(0);
		if (value == null) _props.remove(key);
		else _props.put(key, value);
		
		try { _props.save(); }
		catch (IOException ie)
		{
			// A failed save is only logged, and the in-memory change remains.
			Debug.log.out(TextFactory.getText("SetCommand.save_error"), ie);
		}
	}
	
	private final SystemProperties _props;
	private static final String property = TextFactory.getText("property");
}
