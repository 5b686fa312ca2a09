/*
 * Builds and runs a shutdown command line: the fixed command words followed by a single final
 * argument, the restart argument if setRestart(true) was called last, otherwise the halt argument.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.process.CommandLineFunction;

import java.io.IOException;

public
class ShutdownRequest
	extends CommandLineFunction
{
	/**
	 * Null halt or restart arguments are rejected right away; ArrayUtils checks the command words.
	 */
	ShutdownRequest( String[] cmds, String halt_arg, String restart_arg )
	{
		ArrayUtils.guardAgainstNullContents( cmds );
		_cmds = cmds;
		if( halt_arg == null )
			throw new NullPointerException( "halt arg" );
		_halt_arg = halt_arg; 

		if( restart_arg == null )
			throw new NullPointerException( "restart arg" );
		_restart_arg = restart_arg;
	}

	public
	void setRestart( boolean restart )
	{
		_restart = restart;
	}

	public
	CommandLineResult submit() throws IOException
	{
		// Sized for the command words plus the one final argument; for example {"shutdown"} with
		// restart set runs "shutdown" followed by the restart argument.
		java.util.List<String> cmd_line_args = new java.util.ArrayList<>( _cmds.length + 1 );
		java.util.Collections.addAll( cmd_line_args, _cmds );
		if( _restart )
			cmd_line_args.add( _restart_arg );
		else
			cmd_line_args.add( _halt_arg );

		return runCommand( cmd_line_args );
	}

	private boolean _restart = false;
	private final String[] _cmds;
	private final String _halt_arg;
	private final String _restart_arg;
}
