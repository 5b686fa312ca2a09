package com.aldelix.command;

import java.util.Collection;
import java.util.Stack;

/**
 * A command made of other commands, run in order and undone as one: undo takes the children back
 * in reverse order. When a child fails, the children already run are undone and the failure is
 * passed on.
 */
public class CompoundCommand extends Command {

	public CompoundCommand(String name, Class targetClass, Command... commands) {
		super(name, targetClass);
		_commands = commands;
	}

	public CompoundCommand(String name, Class targetClass, Collection<? extends Command> commands) {
		this(name, targetClass, asArray(commands));
	}

	/** A compound recorded on the given (e.g. an editor's) undo stack. */
	public CompoundCommand(String name, Class targetClass, Stack stack, Collection<? extends Command> commands) {
		super(name, targetClass, stack);
		_commands = asArray(commands);
	}

	public CompoundCommand(String name, Class targetClass, Stack stack, Command... commands) {
		super(name, targetClass, stack);
		_commands = commands;
	}

	@Override
	public void execute() throws Exception {
		int done = 0;
		try {
			for (; done < _commands.length; done++) {
				_commands[done].execute();
			}
		}
		catch (Exception e) {
			while (--done >= 0) {
				_commands[done].doUndo();
			}
			throw e;
		}
		execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}

	@Override
	protected void doUndo() {
		for (int i = _commands.length - 1; i >= 0; i--) {
			_commands[i].doUndo();
		}
		sendEvent(new CommandEvent(this, CommandEvent.UNDO, getTargetClass()));
	}

	@Override
	public boolean referencesObject(Object object) {
		for (Command command : _commands) {
			if (command.referencesObject(object)) {
				return true;
			}
		}
		return false;
	}

	public Command[] getCommands() {
		return _commands.clone();
	}

	protected static Command[] asArray(Collection<? extends Command> commands) {
		return commands.toArray(new Command[commands.size()]);
	}

	/** The children, in the order they run. */
	protected Command[] _commands;
}
