/*
 * Re-sorts the top-level items of the editor tree when a column header is clicked. Each event
 * first flips the comparator's direction and then sorts. sortTable collects the items and the
 * expanded elements, sorts the items with the column comparator, and passes them to the content
 * provider to redraw with column, direction and expansion state, then marks the editor as sorted.
 * dispose drops all references, so no event may arrive after it.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public class WPEditorColumnListener implements Listener {
	
	private int col;
	private WPEditorTableComparator comp;
	/**
	 * A scratch list reused for every sort and cleared at the start of each one.
	 */
	private ArrayList _repoArray;
	private WPEditor _editor;
	
	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorColumnListener.progress");
    
    WPEditorColumnListener(WPEditor editor, int col) {
        this.col  = col;
        comp = new WPEditorTableComparator(editor, col);
        _repoArray = new ArrayList();
        _editor = editor;
    }   
    
    private void sortTable(int direction) {
    	if(_debug_progress) Debug.log.out("WPEditorColumnListener.sortTable(dir) - " + direction);
        _repoArray.clear();
        TreeItem[]   items  = _editor.getViewer().getTree().getItems();
        // The expanded elements are captured before the redraw so the provider can restore them
        // afterwards.
        Object[] expanded = _editor.getViewer().getExpandedElements();
        for(int i = 0; i < items.length; i++)  _repoArray.add(items[i]);
        // When the tree is empty, nothing is sorted or redrawn and the sorted flag is left alone.
        if(_repoArray.size() > 0) {
            Object[] objArray = new Object[_repoArray.size()];
            for(int xx = 0; xx < _repoArray.size(); xx++) {
                objArray[xx] = _repoArray.get(xx);
            }
            Arrays.sort(objArray, comp);
            ArrayList list = new ArrayList();
            for(int xx = 0; xx < objArray.length; xx++) list.add(xx, objArray[xx]);
            // Only the WPEditorContentProvider can redraw in sorted order; with any other
            // provider, no redraw happens but the editor is still marked as sorted.
            if (_editor.getProvider() instanceof WPEditorContentProvider) {
                ((WPEditorContentProvider)_editor.getProvider()).redrawSortedTable(list, col, direction, expanded);
            }
            _editor.setSorted(true);
        }        
    }

    /**
     * Handle the sort event which happens when clicsk on a column on the table header.
     * First set the comparator direction toggle and then sort. 
     */
    public void handleEvent(Event e) {
    	comp.setDirection();
        sortTable(comp.getDirection());
    }   
    
    public WPEditorTableComparator getComparator() {
    	return comp;
    }
    
    public void dispose() {
    	_editor = null;
    	_repoArray = null;
    	// After this call comp is null, so handleEvent must not run again; dispose has to be the
    	// last call made on the listener.
    	comp.dispose();
    	comp = null;
    }
}
