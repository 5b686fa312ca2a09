/*
 * Base for commands: each has a name looked up as localized text from a key, its own commons-cli
 * options, and a parent that supplies the help formatter and the syntax prefix. Syntax strings are
 * built by walking the parent chain, so nested commands print their full path.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.TextFactory;

import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class AgentCommand
{
	protected AgentCommand(String namekey, CommandParent parent)
	{
		_name = TextFactory.getText(namekey);
		_parent = parent;
	}
	
	public String getName()
	{
		return _name;
	}
	
	protected Options getOptions()
	{
		return _options;
	}
	
	protected StringBuilder getSyntax()
	{
		// The parent returns a fresh builder holding its own path: under the top-level processor
		// it is empty, giving "set", and under a compound named "x" it gives "x set".
		final StringBuilder builder = _parent.getSyntax();
		if (builder.length() != 0) builder.append(' ');
		builder.append(_name);
		return builder;
	}
	
	public void out(String message)
	{
		final HelpFormatter formatter = getHelpFormatter();
		final PrintWriter out = new PrintWriter(System.out);
		
		formatter.printWrapped(out, formatter.getWidth(), message);
		// Flushing without closing keeps System.out open for later output.
		out.flush();
	}
	
	public HelpFormatter getHelpFormatter()
	{
		return _parent.getHelpFormatter();
	}
	
	protected void printSyntaxHelp()
	{
		_parent.getHelpFormatter().printHelp(getSyntax().toString(), _options, !_options.getOptions().isEmpty());
	}
	
	protected abstract void execute(CommandLine cl) throws ParseException;
	
	private final                  Options _options = new Options();
	private final                  String  _name;
	protected     final CommandParent      _parent;
}
