package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

import java.util.List;
import java.util.Vector;

/**
* General list delete command. */

public class ListDeleteCommand extends Command {
	protected List _list;
	protected int[] _indexes;
	
	/**
	 * Undo assumes indexes are in ascending order and still match the list at execute time.
	 */
	public ListDeleteCommand(List list, int[] indexes) {
		super("Delete", Object.class);
		_list  = list;
		_indexes = indexes;
	}
	
	//--------------------------------------------------------------------------

	public void execute() throws Exception {
		// the elements are deleted from the end toward the beginning.
		// the indexes are being used to load the object in the correct location when undoing.
		_vecDeleted.removeAllElements();
		for ( int i = 1; i <= _indexes.length; i++ ){
  			// Going from the highest index down means each removal cannot shift an index still to
  			// be read.
  			_deleteIndex = _indexes[_indexes.length - i];
  			delete(_list.get(_deleteIndex));
  		}
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
		
  }  		
	
	//--------------------------------------------------------------------------

	protected void delete(Object eleDelete) {
		// Removal is by the index currently processed in execute, so the selected element is removed.
		// _vecDeleted ends up in descending index order.
		_vecDeleted.addElement(eleDelete);
		_list.remove(_deleteIndex);
	}
	
	//--------------------------------------------------------------------------
	
	public void prepare() {
		
	}
	
	//--------------------------------------------------------------------------
	
	public void running() {
		
	}

	//--------------------------------------------------------------------------
	
	public void finish() {
		
	}
	//--------------------------------------------------------------------------

	protected void doUndo() {
		// reinsert in ascending index order, reversing the deletion order
		for ( int i = 1; i <= _indexes.length; i++ ){
  			// Indexes {1,4} delete e4 then e1, so _vecDeleted is [e4,e1]. Undo inserts e1 at 1,
  			// then e4 at 4. Ascending order lets each index see the earlier inserts.
  			Object deleted = _vecDeleted.elementAt(_indexes.length - i);
  			int index = _indexes[i - 1];
			_list.add(index, deleted);
		}
		
	}
	
	//--------------------------------------------------------------------------
	
	public boolean referencesObject(Object o) {
		
		if ( _list == o)
			return true;
		
		// Deleted items stay referenced so undo can restore them.
		if ( _vecDeleted.contains(o) )
			return true;
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	
	protected Vector _vecDeleted = new Vector();
	private int _deleteIndex;
}
