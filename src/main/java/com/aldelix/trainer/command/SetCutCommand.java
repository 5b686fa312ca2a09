package com.aldelix.trainer.command;

import com.aldelix.model.iSet;

/**
 * Deletes exactly as SetDeleteCommand does, then puts the removed elements on the clipboard in
 * last-index-first order.
 */
public class SetCutCommand extends SetDeleteCommand
{
    /**
     * @param set the set to cut from
     * @param indexes the indexes of the elements to cut
     */
    public SetCutCommand(iSet set, int[] indexes) throws ClassNotFoundException
    {
        super(set, indexes);
    }

    @Override
    public void execute() throws Exception
    {
        super.execute();

        setClipboard(_vecDeleted);
    }

    @Override
    public void prepare() {   }
    @Override
    public void running() { }
    @Override
    public void finish() { }
}
