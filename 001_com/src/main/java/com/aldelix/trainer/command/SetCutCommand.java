package com.aldelix.trainer.command;

import com.aldelix.model.iSet;

/**
 * Deletes exactly as SetDeleteCommand does, then puts the removed elements on the clipboard in
 * last-index-first order.
 */
public class SetCutCommand extends SetDeleteCommand
{
    /**
     * @param s the set to cut from
     * @param l the indexes of the elements to cut
     */
    public SetCutCommand(iSet s, int[] l) throws ClassNotFoundException
    {
        super(s, l);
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
