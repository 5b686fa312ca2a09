/*
 * Adds a named field to a DataSet and, when values are given, fills it with them. Then it raises
 * an EXECUTE event. Undo removes the field by name.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class AddFieldToDataSetCommand extends Command
{
    public AddFieldToDataSetCommand(DataSet set, String field)
    {
        super("Add field to a DataSet", set.getClass());
        _set = set;
        _name = field;
    }

	public AddFieldToDataSetCommand(DataSet set, String field, String[] values)
	{
		super("Add field to a DataSet", set.getClass());
		_set = set;
		_name = field;
		_values = values;
	}

	@Override
	public void execute()
		throws Exception
	{
		// The field must exist before setValues can store values under its name, so the order of
		// these two calls matters.
		_set.addField(_name);
		if(_values != null)
		{
			_set.setValues(_name, _values);
		}

		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
	}

    @Override
	protected void doUndo()
    {
        // Only the field is removed; the values are not restored separately.
        _set.removeField(_name);
    }

    @Override
	public boolean referencesObject(Object obj)
    {
        // Compares with equals on the data set, so whether an equal but distinct object also
        // counts depends on DataSet's equality.
        return _set.equals(obj);
    }

    private DataSet _set;
    private String _name;
	private String[] _values;
}
