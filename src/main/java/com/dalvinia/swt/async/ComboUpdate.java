/*
 * Update target that replaces all entries of a Combo with a given array and then selects an index.
 * Disposed combos are skipped.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.DebugProperties;

import org.eclipse.swt.widgets.Combo;

public class ComboUpdate implements AsyncUpdateTarget {

	public ComboUpdate(Combo combo, String[] contents,int selection) 
	{
		_combo = combo;
		_entries = contents;
		_selection = selection;
	}
	
	public void execute()
	{
		if(_combo.isDisposed())
			return;
		// Clearing first leaves exactly the given entries, in order. The selection index refers to
		// that new list, so 0 picks the array's first entry.
		_combo.removeAll();
		
		for(String entry : _entries)
			_combo.add(entry);
		
		_combo.select(_selection);
	}
	
	//data members
	private Combo 						 _combo;
	private String[]					 _entries;
	private int						 	 _selection;
	
	public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
