package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

/**
 * A table of numbers with labelled rows and columns, that charts (e.g. bar or pie) are made from.
 * Rows that are not graphable are left out of charts.
 */
public interface TabularDatasource
{
    Number getValueObject(int row, int column) throws IllegalArgumentException;

    String getValueString(int row, int column) throws IllegalArgumentException;

    int getNumberColumns();

    String getColumnLabel(int column);

    int getNumberRows();

    String getRowLabel(int row);

    String getLabelColumnLabel() throws IllegalArgumentException;

    Object getSelectionItem(int row, int column);

    void setRowGraphable(int row, boolean graphable);

    boolean isRowGraphable(int row);

    /**
     * @return the item that gives the context of the selection items, or null.
     */
    Object getParentItem();

    void restoreProperties(PropertyMap props);

    void saveProperties(PropertyMap props);
}
