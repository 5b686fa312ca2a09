/*
 * Reads commands from a character stream, one per line, and runs them through its command set
 * until quit sets an exit code or the input ends. The tokenizer splits input into words and quoted
 * strings, and each end of line hands the collected words to the command set. It is also the top
 * of the parent chain, supplying the shared help formatter and an empty syntax prefix.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.LinkedList;

import org.apache.commons.cli.HelpFormatter;

public class CommandProcessor implements Runnable, CommandParent
{
	public CommandProcessor(Reader in, String appname)
	{
		_application_name = appname;
		_tokenizer = createTokenizer(in);
		_commands = new CommandSet();

		createDefaultCommands();
	}

	private static StreamTokenizer createTokenizer(Reader in)
	{
		final StreamTokenizer tokenizer = new StreamTokenizer(in);
		
		// Characters up to space are whitespace and those up to 0xFF are word characters; the two
		// quote characters then override that, so set k "a b" yields the tokens set, k and a b.
		tokenizer.resetSyntax();
		tokenizer.whitespaceChars(0x00, 0x20);
		tokenizer.wordChars(0x21, 0xFF);
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		// Line ends must come back as tokens, since each one triggers dispatch.
		tokenizer.eolIsSignificant(true);
		tokenizer.slashSlashComments(false);
		tokenizer.slashStarComments(false);
		return tokenizer;
	}

	private void createDefaultCommands()
	{
		_commands.addCommand(new QuitCommand(this));
		_commands.createCommandsCommand(this);
	}
	
	@Override
	public void run()
	{
		System.out.println(TextFactory.getText("CommandProcessor.splash", new Object[]{_application_name}));

		try
		{
			processCommands();
		}
		catch (IOException ie)
		{
			Debug.log.out(TextFactory.getText("CommandProcessor.input_error"), ie);
		}
	}
	
	private void processCommands() throws IOException
	{
		LinkedList<String> args = new LinkedList<String>();
		do
		{
			switch (_tokenizer.nextToken())
			{
			case StreamTokenizer.TT_WORD:
			case '"':
			case '\'':
				args.add(_tokenizer.sval);
				break;
			case StreamTokenizer.TT_EOL:
				_commands.processCommandLine(args);
				args.clear();
				break;
			case StreamTokenizer.TT_EOF:
				// A last line without a newline is still run, and at end of input the method
				// returns without calling System.exit.
				if (!args.isEmpty())
					_commands.processCommandLine(args);
				return;
			}
		} while (_exit_code < 0);
		System.exit(_exit_code);
	}
	
	@Override
	public CommandSet getCommandSet()
	{
		return _commands;
	}
	
	@Override
	public HelpFormatter getHelpFormatter()
	{
		return _help_formatter;
	}

	@Override
	public StringBuilder getSyntax()
	{
		return new StringBuilder(80);
	}
	
	public void setExitCode(int code)
	{
		_exit_code = code;
	}
	
	private             int             _exit_code = -1;
	private final StreamTokenizer _tokenizer;
	private final CommandSet           _commands;
	private final String               _application_name;
	private final HelpFormatter        _help_formatter = new HelpFormatter();
}
