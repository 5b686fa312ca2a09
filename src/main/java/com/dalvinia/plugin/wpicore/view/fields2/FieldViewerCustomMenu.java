/*
 * Builds the FieldViewer context menu: optional Edit and Show In Editor entries, selected by the
 * context flags, followed by the inherited table properties, filter and sort actions, all between
 * group markers.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

public class FieldViewerCustomMenu extends XViewerCustomMenu
{
    private Action _edit_action;
    private Action _show_in_editor_action;
    private FieldViewerContext _settings;

    public FieldViewerCustomMenu(FieldViewerContext settings)
    {
        _settings = settings;
    }
    
    @Override
    protected void setupMenuForTable()
    {
        // Order of entries: optional field actions, separator, table properties, separator, then
        // filter and sorting actions.
        MenuManager menuManager = xViewer.getMenuManager();        
        menuManager.add(new GroupMarker("XVIEWER MENU GROUP PRE"));
        
        if (_settings.isShowEditMenu())
            menuManager.add(_edit_action);
        if (_settings.isShowInEditorMenuEnabled())
            menuManager.add(_show_in_editor_action);
        menuManager.add(new Separator());
        
        menuManager.add(tableProperties);
        menuManager.add(new Separator());

        menuManager.add(filterByColumn);
        menuManager.add(clearAllFilters);
        menuManager.add(clearAllSorting);
        menuManager.add(new GroupMarker("XVIEWER MENU GROUP POST"));       
    }
    
    @Override
    protected void setupActions()
    {
        // The inherited action setup runs first, then the two field actions are created.
        super.setupActions();
        
        // Edit Fields
        _edit_action = new Action(TextFactory.getText("Edit...")) {
            @Override
            public void run() {
                ((FieldViewer)xViewer).editSelection(xViewer.getSelection());
            }
        };
        
        // Show in Editor
        _show_in_editor_action = new Action(TextFactory.getText("Show_In_Editor")) {
            @Override
            public void run() {
                ((FieldViewer)xViewer).showSelectionInEditor(xViewer.getSelection());
            }
        };
    }

}
