/*
 * Commands are kept on an undo stack. Recording a command either pushes it onto the stack or takes
 * it off. Undo pops commands and calls their doUndo. All instances share one static clipboard
 * Vector and each command has its own listener list. Commands built with the same Stack share one
 * undo history, so undo() on any of them pops whichever command was recorded last. All stack
 * access synchronizes on that Stack object.
 */
package com.aldelix.command;

import com.aldelix.model.iComposite;
import com.aldelix.util.Debug;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public abstract class Command {

	// Fields
	private Stack _stackUndo;
	/**
	 * One Vector is shared by every Command, taken from CommandData when the class loads.
	 * setClipboard and init change its contents in place, so this reference never goes stale.
	 */
	private static Vector _vecObjects = CommandData.getInstance().getVecObjects();
	private Vector _vecListeners = new Vector();
	private String _strName = "";
	private Class _classTarget = null;
	private boolean _undoable = true;

	/**
	 * A public, mutable limit on how many entries are kept. Once it is passed, the oldest entries
	 * at index 0 are dropped.
	 */
	public static int MAXIMUM_STACK_SIZE = 15;
	
	// Constructor
	protected Command(String name, Class targetClass) {
		_strName = name;
		_classTarget = targetClass;
		_stackUndo = new Stack();
	}

	/**
	 * Passing another command's stack here makes both record into, and undo from, the same
	 * history.
	 */
	protected Command(String name, Class targetClass, Stack stack) {
		_strName = name;
		_classTarget = targetClass;
		_stackUndo = stack;
	}

	public abstract void execute() throws Exception;

	public void execute(CommandEvent e) {
		if (_undoable) {
			synchronized (_stackUndo) {
				_stackUndo.push(this);
				// With the limit at 15, the sixteenth push makes size 16, so element 0 (the
				// oldest) is removed once and size returns to 15.
				while (_stackUndo.size() > MAXIMUM_STACK_SIZE) {
					_stackUndo.removeElementAt(0);
				}
			}
		}
		else {
			// A non-undoable command is taken out of the stack in case an earlier execution
			// recorded it, so undo cannot reach it.
			if (this instanceof iComposite) {
				remove(this);
			}
			else {
				remove(this);
			}
		}

		if (e != null) {
			sendEvent(e);
		}
	}

	public void remove(Object object) {
		synchronized (_stackUndo) {
			_stackUndo.removeElement(object);
		}
	}

	/**
	 * Matches are gathered first and removed afterwards, so the Vector is not changed while it is
	 * being enumerated.
	 */
	public void removeCommandsReferencingObject(Object object) {
		synchronized (_stackUndo) {
			Enumeration enumeration = _stackUndo.elements();
			Vector vector = new Vector();
			while (enumeration.hasMoreElements()) {
				Command executed = (Command) enumeration.nextElement();
				if (executed.referencesObject(object)) {
					vector.addElement(executed);
				}
			}
			for (int i = 0; i < vector.size(); i++) {
				remove((Command) vector.elementAt(i));
			}
		}
	}

	public void undo() {
		synchronized (_stackUndo) {
			// This pops the top command, which may be a different instance sharing this stack.
			// Stack.pop throws EmptyStackException on an empty stack, so callers check canUndo
			// first.
			Command command = (Command) _stackUndo.pop();
			command.doUndo();
		}
	}

	public void undo(Object object) {
		if (object instanceof StackMarker) {
			StackMarker stackMarker = (StackMarker) object;
			// The marker holds the stack size at mark(). If it recorded 3 and the size is now 7,
			// undo() runs 4 times.
			int count = _stackUndo.size() - stackMarker.index;
			synchronized (_stackUndo) {
				for (int i = 0; i < count; i++) {
					undo();
				}
			}
		}
		else {
			String message = "Command.undo() - unrecognized argument: " + object;
			Debug.log.out(message);
			throw new IllegalArgumentException(message);
		}
	}

	public Object mark() {
		StackMarker stackMarker = new StackMarker();
		stackMarker.index = _stackUndo.size();
		return stackMarker;
	}

	// START CLIPBOARD METHODS
	public static boolean canPaste(Class target) {
		if (_vecObjects == null)
			return false;
		if (_vecObjects.size() == 0)
			return false;

		return target.isAssignableFrom(getPasteClass());
	}

	public static Class getPasteClass() {
		// Reads element 0 without checking for an empty clipboard; canPaste does that check before
		// calling this.
		return _vecObjects.elementAt(0).getClass();
	}

	public static Object getPasteObject() {
		if (_vecObjects == null)
			return null;
		if (_vecObjects.size() == 0)
			return null;
		return _vecObjects.elementAt(0);
	}

	// END CLIPBOARD METHODS

	public boolean canUndo() {
		synchronized (_stackUndo) {
			return !_stackUndo.empty();
		}
	}

	public void clearUndo() {
		synchronized (_stackUndo) {
			_stackUndo.removeAllElements();
		}
	}

	public Command peekUndo() {
		synchronized (_stackUndo) {
			return (Command) _stackUndo.peek();
		}
	}

	protected abstract void doUndo();

	public abstract boolean referencesObject(Object object);

	/**
	 * Empties both the shared clipboard, which affects every Command, and this command's undo
	 * stack.
	 */
	public void init() {
		synchronized (_stackUndo) {
			_vecObjects.clear();
			_stackUndo.removeAllElements();
		}
	}

	// START CLIPBOARD METHODS
	protected Vector getClipboard() {
		return _vecObjects;
	}

	/**
	 * Copies the given elements into the shared Vector instead of replacing the reference.
	 */
	protected void setClipboard(Vector vecObjects) {
		_vecObjects.clear();
		_vecObjects.addAll(vecObjects);
	}

	// END CLIPBOARD METHODS

	public void addListener(CommandListener listener) {
		_vecListeners.addElement(listener);
	}

	public void removeListener(CommandListener listener) {
		_vecListeners.removeElement(listener);
	}

	/**
	 * Listeners run in the order they were added, on the caller's thread.
	 */
	public void sendEvent(CommandEvent event) {
		int size = _vecListeners.size();
		for (int i = 0; i < size; i++) {
			CommandListener listener = (CommandListener) _vecListeners.elementAt(i);
			listener.commandExecuted(event);
		}
	}

	public String getName() {
		return _strName;
	}

	protected void setName(String name) {
		_strName = name;
	}

	public Class getTargetClass() {
		return _classTarget;
	}

	public boolean isUndoable() {
		return _undoable;
	}

	public void setUndoable(boolean undoable) {
		_undoable = undoable;
	}

	// Inner classes
	private static class CommandData {

		private static Vector _vecObjects;
		/**
		 * Created on first getInstance, which Command's static initializer triggers.
		 */
		private static CommandData _instance;

		private CommandData() {
			_vecObjects = new Vector();
		}

		private static CommandData getInstance() {
			if (_instance == null)
				_instance = new CommandData();
			return _instance;
		}

		public Vector getVecObjects() {
			return _vecObjects;
		}
	}

}
