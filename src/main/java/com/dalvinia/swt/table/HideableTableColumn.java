package com.dalvinia.swt.table;

import org.eclipse.swt.widgets.TableColumn;

/**
 * Wrapper for TableColumn to support hiding it
 * (setting its width to zero) and saving its old
 * width for restoration.
 */
public class HideableTableColumn {
    public HideableTableColumn(TableColumn column) {
        _table_column = column;
        // The initial width is kept so that showing the column before any hide restores it.
        _saved_width = _table_column.getWidth();
    }

    public void setWidth(int width) {
        _table_column.setWidth(width);
        // Zero and negative widths are not remembered, so a later show never restores a hidden
        // width.
        if (width > 0) {
            _saved_width = width;
        }
    }

    /**
     * Show or hide the table column.  Showing restores its width from before hiding it.
     * @param visible True to show, false to hide.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            _table_column.setWidth(_saved_width);
            _table_column.setResizable(true);
        } else {
            // Only a visible, resizable column saves its width. Hiding twice keeps the width from
            // before the first hide.
            if (_table_column.getWidth() > 0 && _table_column.getResizable()) {
                _saved_width = _table_column.getWidth();
            }
            _table_column.setWidth(0);
            // A hidden column cannot be dragged back open.
            _table_column.setResizable(false);
        }
    }

    public TableColumn getTableColumn() {
        return _table_column;
    }

    private final TableColumn _table_column;
    private int _saved_width;
}
