/*
 * Update target that shows or hides a single column of a ColumnManager.
 */
package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

public class ColumnShowUpdate implements AsyncUpdateTarget {

	public ColumnShowUpdate(ColumnManager manager,int index,boolean show)
	{
		_manager = manager;
		_column = index;
		_show = show;
	}
	
	public void execute()
	{
		// The manager takes an array of indices, so the single index is wrapped in a one-element
		// array; for example, column 3 becomes {3}.
		int[] indices = new int[1];
		indices[0] = _column;
		
		if(_show) _manager.showColumns(indices);
		else _manager.hideColumns(indices);
	}
	
	
	//data members
	private ColumnManager         	    _manager;
	private int                          _column;
	private boolean                      _show;

}
