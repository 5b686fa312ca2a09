/*
 * Changes a DataSet's lifespan, sharable flag and reusable flag as one undoable step. execute
 * saves the current values as a Scope and then applies the new Scope. doUndo writes the saved
 * Scope back.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class ChangeDataSetScopeCommand
    extends Command
{
    public ChangeDataSetScopeCommand(DataSet set, int lifespan, boolean sharable, boolean reusable)
    {
        super("Change DataSet Scope", set.getClass());

        _set = set;

        _new_scope = new Scope(lifespan, sharable, reusable);
    }

    @Override
    public void execute()
        throws Exception
    {
        // Captured at each execute, so undo restores the values that were in place just before the
        // latest execute.
        _old_scope = new Scope(_set.getLifespan(), _set.isSharable(), _set.isReusable());

        _set.setLifespan(_new_scope._lifespan);
        _set.setReusable(_new_scope._reusable);
        _set.setSharable(_new_scope._sharable);

        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
    }

    @Override
    protected void doUndo()
    {
        // Uses the Scope saved by execute, so execute must run before undo.
        _set.setLifespan(_old_scope._lifespan);
        _set.setReusable(_old_scope._reusable);
        _set.setSharable(_old_scope._sharable);
    }

    @Override
    public boolean referencesObject(Object obj)
    {
        // Compares by calling equals on the passed object against _set.
        return obj.equals(_set);
    }

    //------------------------------------------------------------------------
    DataSet _set;

    Scope _new_scope;
    Scope _old_scope;
}
