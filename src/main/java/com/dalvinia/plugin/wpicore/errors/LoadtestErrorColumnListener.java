/*
 * Sorts one column of the load-test errors panel when the user clicks it. Each click flips the
 * comparator's direction, sorts a copy of the panel's elements with it, and sets the sorted list
 * as the panel's new input. The comparator stays reachable through getComparator.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class LoadtestErrorColumnListener 
	implements Listener
{
	private LoadtestErrorComparator comp;
	private ArrayList _array;

	private LoadtestErrorsPanel _panel;

	public static boolean _debug_progress = DebugProperties.getDebugState("LoadtestErrorColumnListener.progress");
	
	/**
	 * One listener per column; its comparator reads that column's text from the panel.
	 */
	LoadtestErrorColumnListener(LoadtestErrorsPanel panel, int column) 		
	{
		comp = new LoadtestErrorComparator(panel, column);
		_array = new ArrayList();
		_panel = panel;
	}

	/**
	 * _array is cleared and the same list instance is passed back as input each time. When there
	 * are no elements, the input is an empty list.
	 */
	private void sortTable(int inverse) 		
	{
		if(_debug_progress)
		{
			Debug.log.out("LoadtestErrorColumnListener.sortTable()");
		}
		_array.clear();
	
		Object [] data = _panel.getElements();	
		if(data.length > 0)
		{
			Arrays.sort(data, comp);		
	
			for (int i = 0; i < data.length; i++) 
			{
				_array.add(i, data[i]);
			}
		}
		_panel.setInput(_array);
	}

	public void handleEvent(Event event) 
	{	
		if (_debug_progress)
		{
			Debug.log.out("LoadtestErrorColumnListener.handleEvent()");
		}
		// The comparator starts at direction 1 (descending); flipping before the sort makes the
		// first click sort ascending (direction 0) and the second descending.
		comp.setDirection();
		sortTable(comp.getDirection());
	}
	
	public LoadtestErrorComparator getComparator()
	{
		if (_debug_progress)
		{
			Debug.log.out("LoadtestErrorColumnListener.getComparator()");
		}
		return comp;
	}
	
	public void dispose()
	{
		if (_debug_progress)
		{
			Debug.log.out("LoadtestErrorColumnListener.dispose()");
		}
		// The listener cannot sort after this, because the panel, the list and the comparator are
		// all released.
		_panel = null;
		_array = null;
		comp.dispose();
		comp = null;
	}
}
