package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

/**
 * Non-undoable command that only sends an UNSELECT event for the target class. It holds no
 * objects, so referencesObject is always false.
 */
public class UnselectCommand extends Command
{
    /**
     * @param target_class the class targeted by the unselect event
     */
    public UnselectCommand(java.lang.Class target_class)
    {
        super("Unselect", target_class);
        setUndoable(false);
    }

    public void execute() throws Exception
    {
        super.execute(new CommandEvent(this, CommandEvent.UNSELECT, getTargetClass()));
    }

    /**
     * @return boolean
     */
    public boolean referencesObject(Object o) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.aldelix.command.Command#doUndo()
     */
    protected void doUndo() {
        
    }

}
