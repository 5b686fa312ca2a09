package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;

import java.util.Vector;

/**
 * Non-undoable command that puts the elements at the given indexes on the clipboard. The set
 * itself is never changed.
 */
public class SetCopyCommand extends Command
{
    /**
     * @param set the set to copy from
     * @param indexes the indexes of the elements to copy
     */
    public SetCopyCommand(iSet set, int[] indexes)
    {
        super("Copy", iElement.class);
        _indexes = indexes;
        _set = set;
        setUndoable(false);
    }

    @Override
    public void execute() throws Exception
    {
        // An empty index array leaves the clipboard as it was and sends no event.
        if(_indexes.length == 0)
            return; //nothing to copy

        //Copy from the last index to the first index.
        for (int i = 1; i <= _indexes.length; i++)
        {
            // Walks _indexes from the last entry to the first, so for {1, 4} the clipboard holds
            // element 4 and then element 1.
            int j = _indexes[_indexes.length - i];

            _vecCopied.addElement(_set.elementAt(j));
        }

        //place this list on the clipboard
        setClipboard(_vecCopied);

        CommandEvent ev = new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass());
        sendEvent(ev);
    }
    
    protected void doUndo()
    {

    }

    /* (non-Javadoc)
     * @see com.aldelix.command.Command#referencesObject(java.lang.Object)
     */
    public boolean referencesObject(Object o) 
    {
        if(_set == o)
            return true;
        if(_vecCopied.contains(o))
            return true;
        else
            return false;
    }

    private iSet _set;

    private int[] _indexes;

    private Vector _vecCopied = new Vector();
}
