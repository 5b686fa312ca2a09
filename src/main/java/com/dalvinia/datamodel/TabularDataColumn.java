/*
 * Holds one column's name, alignment, footer and description, read back through the
 * ReportTableColumn interface; values are set only in the constructor.
 */
package com.dalvinia.datamodel;

import com.dalvinia.report.provider.ReportTableColumn;

/**
 * The description of a column in a tabular data provider.
 */
public class TabularDataColumn implements ReportTableColumn
{
    public TabularDataColumn(String name, Alignment align, String footer, String description) {
        _name = name;
        _alignment = align;
        _footer = footer;
        _description = description;
    }

    public String getName() {
        // A missing name is reported by throwing IllegalArgumentException instead of returning
        // null.
        if (_name == null) {
            throw new IllegalArgumentException();
        }
        return _name;
    }

    public boolean hasDescription() {
        // Both null and empty descriptions count as absent.
        if (_description == null || _description.length() <= 0) {
            return false;
        }
        return true;
    }

    public String getDescription() {
        return _description;
    }

    public boolean isRightAligned() {
        // A null alignment is neither right nor center aligned.
        if (_alignment == Alignment.RIGHT) {
            return true;
        }
        return false;
    }

    public boolean isCenterAligned() {
        if (_alignment == Alignment.CENTER) {
            return true;
        }
        return false;
    }

    public String getFooter() {
        return _footer;
    }

    public Alignment getAlignment() {
        return _alignment;
    }

    private String _name;
    private String _description;
    private String _footer;
    private Alignment _alignment;
}
