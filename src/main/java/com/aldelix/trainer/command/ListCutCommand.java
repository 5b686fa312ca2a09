package com.aldelix.trainer.command;

import java.util.List;

/**
* The ListCutCommand command copies objects to an internal clipboard, deleting
* them from the list.
*/

public class ListCutCommand extends ListDeleteCommand {
	
	public ListCutCommand(List list, int[] indexes) throws ClassNotFoundException {
		super(list, indexes);
	}
	
	//--------------------------------------------------------------------------

	public void execute() throws Exception {
		// After deletion, _vecDeleted holds the removed items with the last index first. That
		// vector becomes the clipboard.
		super.execute();
		setClipboard(_vecDeleted);
	}	
	
	/**
	 * These hooks do nothing for a cut.
	 */
	public void prepare() 		{ ; }
	public void running() 		{ ; }
	public void finish() 		{ ; }
	

}
