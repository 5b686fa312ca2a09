/*
 * Update target that asks its ColumnManager to redraw the sized component and then handle the
 * resize, in that order.
 */
package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

public class ColumnResizeUpdate implements AsyncUpdateTarget {

	public ColumnResizeUpdate(ColumnManager manager)
	{
		_manager = manager;
	}
	
	public void execute()
	{
		_manager.redrawSizedComponent();
		_manager.resizeOccurred();
	}
	
	
	//data members
	private ColumnManager         	    _manager;

}
