/*
 * Builds a view whose body is a tab folder, with tabs along the bottom, holding one tab per
 * network tool. createView asks each ToolTab for its name, tooltip, image and body control, and
 * wires them into a CTabItem. The selection hooks accept any selection and report it as shown
 * without changing the display.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.plugin.wpicore.view.statistics.TestStatsPanel;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkToolsView extends WPSelectionView {
   
	public static final String ID = "com.dalvinia.plugin.wpicore.view.nettools.NetworkToolsView";
	private final String _title_tooltip = TextFactory.getText("NetworkToolsView.tooltip.title");
	public TestStatsPanel _test_stats_panel;
	private ToolTab [] _tabs; 
	private CTabFolder _folder;
	
    @Override
    public boolean showContentAtStartup() {
	    return true;
    }

    @Override
	public String getToolTipForTitle() {
	    return _title_tooltip;
    }
    
    @Override
    public Control createView(
    		Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new FillLayout());
		_folder = new CTabFolder(root, SWT.BOTTOM);
		// The loop below makes one tab per entry, in array order, so adding a tool means growing
		// this array and filling the new slot.
		_tabs = new ToolTab[1];
		_tabs[0] = new RouteFinderPanel();
		for(ToolTab tab : _tabs){
			CTabItem item = new CTabItem(_folder, SWT.NONE);
			item.setText(tab.getName());
			item.setToolTipText(tab.getToolTip());
			item.setImage(tab.getImage());
			// The body is created with the folder as its parent because SWT requires a CTabItem's
			// control to be a child of that item's folder.
			item.setControl(tab.createBody(_folder));
		}
		// Selecting index 0 makes the first tool's body visible when the view opens; this relies
		// on _tabs having at least one entry.
		_folder.setSelection(0);
	    return root;
    }

    @Override
    public String getUpdatePendingMessage() {
	    return ("<error>");
    }

    @Override
    public boolean showSelection(
    		Object selection) throws LengthyOperationException {
	    return(true);
    }

    @Override
    public String getNoDisplayMessage() {
	    return("<error>");
    }

    @Override
    public boolean validateId(Object selection) {
	    return(true);
    }

}
