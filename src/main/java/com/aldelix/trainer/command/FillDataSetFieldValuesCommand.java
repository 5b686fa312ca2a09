/*
 * Replaces every value of one data set field, and undo restores the previous values. The field
 * name is read from the index once, at construction.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class FillDataSetFieldValuesCommand extends Command {
	private DataSet _set;
	private String _name;
	private String[] _old_values;
	private String[] _new_values;


	public FillDataSetFieldValuesCommand(DataSet set, int index, String[] values) {
		super("Fill the field values in a DataSet", set.getClass());
		_set = set;
		_name = set.getField(index);
		_new_values = values;
	}


	public void execute() throws Exception {
		_old_values = _set.getValues(_name);
		_set.setValues(_name, _new_values);
		// The new values are dropped here. Undo refills them from the field's current contents, so
		// a redo reapplies what the field held just before undo.
		_new_values = null;
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
	}


	protected void doUndo() {
		// This must run before the set call below; otherwise the values being undone would be lost
		// and a redo could not reapply them.
		_new_values = _set.getValues(_name);
		_set.setValues(_name, _old_values);
	}


	public boolean referencesObject(Object o) {
		return _set.equals(o);
	}
}
