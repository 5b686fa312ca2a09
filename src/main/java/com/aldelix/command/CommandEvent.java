/*
 * Tells listeners that a command was executed, undone, selected or unselected, using the int
 * constants below as the event type.
 */
package com.aldelix.command;

public class CommandEvent {

	// Public constants
	public static int EXECUTE = 0;
	public static int UNDO = 1;
	public static int SELECT = 2;
	public static int UNSELECT = 3;

	// Member variables
	private Command _command = null;
	private int _iType = 0;
	private Class _class = null;
	private String _strName = null;

	public CommandEvent(Command command, int type, Class commandClass) {
		_command = command;
		_iType = type;
		_class = commandClass;
		// The name is copied now, so a later setName on the command does not change this event's
		// name; getName falls back to the command only if this is null.
		_strName = command.getName();
	}

	public int getEventType() {
		return _iType;
	}

	public Command getCommand() {
		return _command;
	}

	public String getName() {
		if (_strName != null)
			return _strName;
		else
			return _command.getName();
	}

	public Class getCommandClass() {
		return _class;
	}
}
