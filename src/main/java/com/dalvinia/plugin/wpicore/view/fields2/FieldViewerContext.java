/*
 * Holds a FieldViewer's display options as plain flags: request or response fields, tree-only
 * layout, headers-only content, footer, which menu entries appear, and auto-expansion. It also
 * keeps a map of column visibility keyed by the FieldViewer column ids, plus a map of field types.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.HashMap;

import org.eclipse.jface.viewers.ViewerSorter;

public class FieldViewerContext
{
    private boolean _name_view = false;
    /**
     * Defaults to request mode, so unless changed the viewer builds request facades.
     */
    private boolean _show_request = true;
    private boolean _show_nvp_children_in_tree = false;
    private boolean _show_only_tree = false;
    private boolean _show_only_headers = false;
    private boolean _show_footer = true;
    private boolean _show_show_in_editor_menu = false;
    private boolean _show_edit_menu = true;
    private boolean _expand_all = false;
    
    // show columns
    private HashMap<String, Boolean> _column_visible = new HashMap();
    private HashMap<FieldType, Boolean> _show_field_type = new HashMap();
    
    /**
     * Starts with every listed column visible.
     */
    public FieldViewerContext()
    {
        showAllColumns();
    }
    
    /**
     * Tree-only mode here leaves only the name column visible; otherwise all columns are visible.
     */
    public FieldViewerContext(boolean showNvpChildrenInTree, boolean showOnlyTree, boolean showFooter)
    {
        _show_nvp_children_in_tree = showNvpChildrenInTree;
        setShowOnlyTree(showOnlyTree);
        _show_footer = showFooter;
    }

    public FieldViewerContext(boolean showAll)
    {
        // The argument is not read; this makes all columns visible just like the no-argument
        // constructor.
        showAllColumns();
    }

    public boolean isShowNvpChildrenInTree()
    {
        return _show_nvp_children_in_tree;
    }
    
    public boolean isShowOnlyTree()
    {
        return _show_only_tree;
    }
 
    /**
     * Switching off tree-only mode makes every column visible again, discarding earlier per-column
     * settings.
     */
    private void setShowOnlyTree(boolean show_only_tree)
    {
        _show_only_tree = show_only_tree;
        if (_show_only_tree)
            showOnlyColumn(FieldViewer.COLUMN_ID_NAME);
        else
            showAllColumns();
    }

    public void setShowOnlyHeaders(boolean show_only_headers)
    {
        _show_only_headers = show_only_headers;
    }
    
    public boolean isShowOnlyHeaders()
    {
        return _show_only_headers;
    }
    
    public boolean showFooter()
    {
        return _show_footer;
    }
    
    public void setColumnVisible(String column_id, boolean visible)
    {
        _column_visible.put(column_id, visible);
    }
    
    public void showOnlyColumn(String column_id)
    {
        // All nine listed columns are hidden first, so exactly one column remains visible
        // afterwards.
        hideAllColumns();
        _column_visible.put(column_id, true);
    }
    
    public void showAllColumns()
    {
        for (String col_id : FieldViewer.COLUMN_IDS)
            _column_visible.put(col_id, true);
    }

    private void hideAllColumns()
    {
        for (String col_id : FieldViewer.COLUMN_IDS)
            _column_visible.put(col_id, false);
    }
    
    public boolean isColumnVisible(String column_id)
    {
        try
        {
            Boolean value = _column_visible.get(column_id);
            // Unknown or unset ids default to visible.
            return value == null ? true : value;
        }
        catch (IndexOutOfBoundsException e)
        {
            return true;
        }
    }
    
    public void showRequest(boolean show_req)
    {
        _show_request = show_req;
    }
    
    public boolean isShowRequest()
    {
        return _show_request;
    }
    
    public void showAllFieldTypes(boolean show_type)
    {
        // Sets the same value for every FieldType constant.
        for (FieldType e : FieldType.values())
            _show_field_type.put(e, show_type);
    }

    public ViewerSorter getSorter()
    {
        return new ViewerSorter();
    }
    
    public boolean isNameView()
    {
        return _name_view;
    }

    public boolean isHeadersView()
    {
        // Headers view and show-only-headers read the same flag.
        return _show_only_headers;
    }
    
    public boolean isShowInEditorMenuEnabled()
    {
        return _show_show_in_editor_menu;
    }
    
    public void setShowInEditorMenuEnabled(boolean val)
    {
        _show_show_in_editor_menu = val;
    }
    
    public boolean isShowEditMenu()
    {
        return _show_edit_menu;
    }
    
    public void setShowEditMenu(boolean val)
    {
        _show_edit_menu = val;
    }

    public boolean isExpandAll()
    {
        return _expand_all;
    }

    public void setExpandAll(boolean val)
    {
        _expand_all = val;
    }

    
}
