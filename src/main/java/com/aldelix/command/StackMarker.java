package com.aldelix.command;

/**
 * A position in an undo stack, from {@link Command#mark()}; undoing to it takes back every
 * command run since.
 */
class StackMarker {

	/** The stack size when the mark was taken. */
	int index;
}
