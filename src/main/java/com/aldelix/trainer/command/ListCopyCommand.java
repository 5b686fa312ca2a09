/*
 * Copies list elements at the given indexes onto the clipboard and leaves the list unchanged. The
 * command is marked not undoable, and its undo does nothing.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;

import java.util.List;
import java.util.Vector;

/**
* The ListCopyCommand command copies objects to an internal clipboard, but
* does not affect the objects.
*/

public class ListCopyCommand extends Command {
	
	private List _list;
	private int[] _indexes;
	
	public ListCopyCommand(List list, int[] indexes) {
		super("Copy", iElement.class);
		_indexes = indexes;
		_list = list;
		setUndoable(false);
	}
	
	//--------------------------------------------------------------------------

	public void execute() throws Exception {
		// With an empty index array, nothing is copied, the clipboard is left as it was, and no
		// event is sent.
		if(_indexes.length == 0) return;

  		// Indexes are read from last to first, so indexes {1, 4} store element 4 and then element
  		// 1. CompositePasteCommand reads the clipboard from its end, which puts them back in array
  		// order.
  		for ( int i = 1; i <= _indexes.length; i++ ){
			int j = _indexes[_indexes.length - i];
			_vecCopied.addElement(_list.get(j));

  		}
		setClipboard(_vecCopied);
		CommandEvent ev = new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass());
		sendEvent(ev);

  		
  		
  }  		
	
	//--------------------------------------------------------------------------

	protected void doUndo() {
		
	}
	
	//--------------------------------------------------------------------------
	
	public boolean referencesObject(Object o) {
		if ( _list == o )
			return true;
		
		// The command counts as referencing the source list and any element it has copied.
		if ( _vecCopied.contains(o) )
			return true;
		
		return false;
	}	
	
	//--------------------------------------------------------------------------
	
  private Vector _vecCopied = new Vector();
}
