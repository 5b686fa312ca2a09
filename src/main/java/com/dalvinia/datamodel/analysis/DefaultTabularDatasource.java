package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

/**
 * DefaultTabularDatasource implements TabularDatasource.  Column labels,
 * row labels, and the label column label are set using init.  Row values
 * for constructing pie or bar charts are set using setData.
 */
public abstract class DefaultTabularDatasource implements TabularDatasource
{

    /**
     * Must be called before setData and the accessors, because every index check reads the label
     * arrays.
     */
    public void init(String[] column_labels, String label_colum_label, String[] row_labels)
    {
        _column_labels = column_labels;
        _label_column_label = label_colum_label;
        _row_labels = row_labels;
        // Flags are created, all true, only when none exist yet. Flags restored by
        // restoreProperties before init therefore survive; an existing array shorter than the row
        // labels is extended, and its new rows start graphable.
        if (_row_graphable == null) {
            _row_graphable = new boolean[_row_labels.length];
            for (int ii=0; ii < _row_graphable.length; ii++) {
                _row_graphable[ii] = true;
            }
        }
        else if (_row_graphable.length < _row_labels.length) {
            boolean[] restored = _row_graphable;
            _row_graphable = new boolean[_row_labels.length];
            for (int ii=0; ii < _row_graphable.length; ii++) {
                _row_graphable[ii] = ii < restored.length ? restored[ii] : true;
            }
        }
    }

    /**
     * Set the data.
     */
    public void setData(Number[][] data)
    {
        // Needs at least one data row, since data[0] is read. Only the first row's length is
        // compared with the column labels.
        if (_column_labels.length != data[0].length) {
            throw new IllegalArgumentException("The number of column labels must be equal to the number of columns in data array (row major).");
        }
        if (_row_labels.length != data.length) {
            throw new IllegalArgumentException("The number of row labels must be equal to the number of rows in data array (row major).");
        }
        _data = data;
    }

    //  ********************************************************
    //      Methods to support the TabularDatasource interface.
    //  ********************************************************

    /**
     * Get the value in the specified position as an Object.
     */
    public Number getValueObject(int row, int column)
        throws IllegalArgumentException
    {
        // Bounds come from the labels, not from _data, so the data must already be set with
        // matching dimensions.
        if (row < 0 || row >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + row + " does not exist.");
        }
        if (column < 0 || column >= _column_labels.length) {
            throw new IllegalArgumentException("Column " + column + " does not exist.");
        }
        return _data[row][column];
    }
    
    /**
     * Get the value in the specified position as a string.
     */
    public String getValueString(int row, int column)
        throws IllegalArgumentException
    {
        if (row < 0 || row >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + row + " does not exist.");
        }
        if (column < 0 || column >= _column_labels.length) {
            throw new IllegalArgumentException("Column " + column + " does not exist.");
        }
        // An empty cell renders as the empty string.
        if (_data[row][column] == null) {
            return "";
        }
        return _data[row][column].toString();
    }

    /**
     * Get the number of data columns.
     */
    public int getNumberColumns()
    {
        // Before init this reports zero columns.
        if (_column_labels == null) {
            return 0;
        }

        return _column_labels.length;
    }

    /**
     * Get the column label for the specified column.
     */
    public String getColumnLabel(int column)
    {
        if (column<0 || column >= _column_labels.length) {
            throw new IllegalArgumentException("Column " + column + " does not exist.");
        }
        return _column_labels[column];
    }

    /**
     * Get the number of rows in the table.
     */
    public int getNumberRows()
    {
        // Before init this reports zero rows.
        if (_row_labels == null) {
            return 0;
        }

        return _row_labels.length;
    }

    /**
     * Get the row label for the specified row position.
     */
    public String getRowLabel(int row)
    {
        if (row < 0 || row >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + row + " does not exist.");
        }

        return _row_labels[row];
    }
    
    /**
     * Get the label for the label column.
     */
    public String getLabelColumnLabel()
        throws IllegalArgumentException
    {
        return _label_column_label;
    }

    /**
     * Get the object that represents a selection item.
     */
    public Object getSelectionItem(int row, int column)
    {
        if (row < 0 || row >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + row + " does not exist.");
        }
        if (column < 0 || column >= _column_labels.length) {
            throw new IllegalArgumentException("Column " + column + " does not exist.");
        }
        // The selection item is the cell value itself.
        return _data[row][column];
    }

    /**
     * Set whether the row at set_index is graphable.
     */
    public void setRowGraphable(int set_index, boolean graphable)
    {
        // The index is checked against the row labels; a restored flag array may be a different
        // length.
        if (set_index < 0 || set_index >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + set_index + " does not exist.");
        }
        _row_graphable[set_index] = graphable;
    }

    /**
     * Get whether the row at set_index is graphable.
     */
    public boolean isRowGraphable(int set_index)
    {
        if (set_index < 0 || set_index >= _row_labels.length) {
            throw new IllegalArgumentException("Row " + set_index + " does not exist.");
        }
        return _row_graphable[set_index];
    }

    /**
     * Get a parent item that defines the context for the objects; none here.
     */
    public Object getParentItem()
    {
        return null;
    }

    /**
     * Restore persistable properties for this model.
     */
    public void restoreProperties(PropertyMap props)
    {
        if (props != null) {
            // Replaces the whole flag array. Null props leave the current flags unchanged.
            _row_graphable = props.getBooleanArray("graphable.state");
        }
    }

    /**
     * Save persistable properties for this model.
     */
    public void saveProperties(PropertyMap props)
    {
        props.setBooleanArray("graphable.state", _row_graphable);
    }

    private String   _label_column_label;
    private String[] _column_labels;
    private String[] _row_labels;
    private Number[][] _data;
    private boolean[] _row_graphable;
}
