package com.aldelix.command;

/**
 * Told of each command executed, undone or selected, see {@link CommandEvent}.
 */
public interface CommandListener {

	void commandExecuted(CommandEvent event);
}
