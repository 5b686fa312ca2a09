package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.ArrayUtils;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Virtual table that displays the fields and rows of a dataset and tracks
 * row and column selection.
 */
public class DatasetTableViewer
{
    /**
     * Starts empty rather than null so fireSelectionChanged can loop over it before any listener
     * is added. Add and remove reassign this field to the array ArrayUtils returns.
     */
    private DatasetSelectionListener[] _row_listeners = new DatasetSelectionListener[0];

    /**
     * Interface used to notify clients when the selection changes.
     */
    public interface DatasetSelectionListener
    {
        /**
         * Called when the user changes the selection.
         *
         * @param source the object that generated the event
         * @param num_rows_selected the number of rows selected, only valid if column_selected is -1
         * @param column_selected the 0-based index of the selected column (-1 if no column is selected)
         */
        void selectionChanged(DatasetTableViewer source, int num_rows_selected, int column_selected);
    }

    /**
     * Minimum column width in characters
     */
    private static final int MINIMUM_COLUMN_WIDTH_CHARACTERS = 10;

    /**
     * Minimum column width in pixels.  Note regardless of this setting we still use
     * MINIMUM_COLUMN_WIDTH_CHARACTERS to get a minimum width.
     */
    private static final int MINIMUM_COLUMN_WIDTH_PIXELS = 40;

    private final Table _table;
    final DataSet _dataset;

    /**
     * Listener that is triggered when a column header is selected in the table.
     * A single instance is shared by all columns.
     */
    private final Listener _column_selection_listener;

    /**
     * Index of the selected column.
     */
    int _selected_column = -1;

    /**
     * Constructor.
     * <p>
     * Table is created as a virtual, bordered table with the SWT.MULTI
     * and SWT.FULL_SELECTION flags.
     * <p>
     * Table lines and headers are made visible and the table underlying
     * model is automatically set to the given set of data.
     *
     * @param parent the parent of this element
     * @param dataset the non-null set of data to use
     */
    public DatasetTableViewer(Composite parent, DataSet dataset)
    {
        _dataset = dataset;

        // SWT.VIRTUAL means rows are not filled up front. The SetData listener below fills each
        // row on demand, up to the item count set in populateTable and refreshValues.
        _table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.BORDER);

        _table.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event)
            {
                // Fill data from DataSet into the table rows
                TableItem item_row = (TableItem) event.item;
                // event.index is the row being filled. Each dataset field is written into the
                // table column with the same index.
                for (int i = _dataset.getNumberFields() - 1; i >= 0; i--)
                    item_row.setText(i, _dataset.getValue(i, event.index));

                // The table can only select whole rows, so a selected column is shown by colouring
                // its cell in every row. Rows that were already filled keep their old colours
                // until clearAll makes SetData run again.
                if (_selected_column >= 0)
                {
                    item_row.setForeground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
                    item_row.setBackground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
            }
        });

        // One listener serves every column. The index is looked up from the widget on each click,
        // so it stays correct after columns are removed or recreated.
        _column_selection_listener = new Listener()
        {
            public void handleEvent(Event event)
            {
                TableColumn widget = (TableColumn) event.widget;

                Table table_widget = widget.getParent();
                _selected_column = table_widget.indexOf(widget);
                // Row and column selection are exclusive. Clearing the rows here means
                // fireSelectionChanged sees zero selected rows and keeps the new column.
                table_widget.deselectAll();

                // Trigger a repaint on everything so we can adjust column colors as needed
                table_widget.clearAll();

                fireSelectionChanged();
            }
        };

        // Row clicks go through fireSelectionChanged, which drops any selected column as soon as a
        // row is selected.
        _table.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                fireSelectionChanged();
            }
        });

        _table.setHeaderVisible(true);
        _table.setLinesVisible(true);

        populateTable();
    }

    /**
     * Tells the viewer to reload the underlying model.  This is called
     * in the case of deleting columns/rows or adding them.  If the
     * underlying model is still of the same dimensions then
     * use {@link #refreshValues()} instead.
     */
    public void refreshDataset()
    {
        // Deselect selected column
        _selected_column = -1;

        // Redraw stays off while columns are disposed and rebuilt. The finally block turns it back
        // on even if populateTable throws.
        _table.setRedraw(false);
        try
        {
            // Recreate table
            for (TableColumn column : _table.getColumns())
                column.dispose();

            // The new columns are the only ones left after the disposal loop. The item count is
            // reset to the dataset's current row count.
            populateTable();

            // Repaint all values
            _table.clearAll();

            _table.layout();
        }
        finally
        {
            _table.setRedraw(true);
        }

        // We cleared the selected column above
        fireSelectionChanged();
    }

    /**
     * Removes the column at the given index.  You won't be able to undo
     * this operation.
     *
     * @param remove_index index of column to delete
     */
    public void removeColumn(int remove_index)
    {
        // Remove the column
        _table.getColumn(remove_index).dispose();

        // Update selection state
        if (remove_index == _selected_column)
        {
            // The removed column was the selected one, so nothing is selected any more.
            _selected_column = -1;
            fireSelectionChanged();
        }
        else if (_selected_column > remove_index)
        {
            // Shift the index so it still points at the same column. For example, with column 3
            // selected, removing column 1 makes it column 2.
            --_selected_column;
            fireSelectionChanged();
        }

        // Repack table
        TableLayout table_architecture = new TableLayout();
        // Each remaining column keeps its current width as its minimum. Weight 1 shares any extra
        // space equally.
        for (TableColumn col : _table.getColumns())
            table_architecture.addColumnData(new ColumnWeightData(1, col.getWidth(), true));

        _table.setLayout(table_architecture);
        _table.layout();
    }

    /**
     * Tells the viewer to reload the values of the underlying model.
     * This is called in the case of updating the data without
     * adding/deleting columns; use {@link #refreshDataset()}
     * if the dataset fields change.
     */
    public void refreshValues()
    {
        // Tell the table we have new items
        _table.setItemCount(_dataset.getNumberRows());

        // Force repaint to fill in new data
        _table.clearAll();
    }

    /**
     * Returns the width in pixels of MINIMUM_COLUMN_WIDTH_CHARACTERS
     * average-width characters of the table font.
     *
     * @return minimum column widths in pixels
     */
    private int getSuggestedMinimumColumnWidthPixels()
    {
        // Measure the table font with a graphics context
        GC gc = new GC(_table);
        try
        {
            // For example, an average character width of 7 px gives 7 * 10 = 70 px.
            return gc.getFontMetrics().getAverageCharWidth() * MINIMUM_COLUMN_WIDTH_CHARACTERS;
        }
        finally
        {
            gc.dispose();
        }
    }

    /**
     * Fills the columns and rows into the table.
     */
    private void populateTable()
    {
        // Calculate auto-size of columns
        int suggested_min = Math.max(getSuggestedMinimumColumnWidthPixels(), MINIMUM_COLUMN_WIDTH_PIXELS);

        // Create columns, add a column listener so that the column is selectable
        String[] columns = _dataset.getFieldNames();
        TableLayout table_architecture = new TableLayout();
        for (String s : columns)
        {
            TableColumn column = new TableColumn(_table, SWT.NONE);

            // Set the title and minimum width of each column
            column.setText(s);
            // Every column gets weight 1 and the larger of the two minimums. For example, a 3 px
            // average character width gives 30 px, so 40 px is used.
            table_architecture.addColumnData(new ColumnWeightData(1, suggested_min, true));
            column.addListener(SWT.Selection, _column_selection_listener);
        }

        _table.setLayout(table_architecture);

        // Only the count is set here; row contents arrive later through SetData.
        _table.setItemCount(_dataset.getNumberRows());
    }

    /**
     * Returns the underlying table used.
     *
     * @return the underlying table used
     */
    public Table getControl()
    {
        return _table;
    }


    //----------------------------------------------------------------------
    //                 OBSERVABLE IMPLEMENTATION
    //----------------------------------------------------------------------

    /**
     * Fires the selection changed notification when the state of the panel changes.
     */
    void fireSelectionChanged()
    {
        // Trigger repaints if we need it for deselection
        int num_rows_selected = _table.getSelectionCount();
        // Selected rows take priority. Any column selection is dropped, and every row is repainted
        // to remove the column highlight, so listeners receive -1.
        if (num_rows_selected > 0 && _selected_column >= 0)
        {
            _selected_column = -1;

            // Trigger a repaint on everything so we can adjust column colors as needed
            _table.clearAll();
        }

        // Notification of selection changes
        for (DatasetSelectionListener row_listener : _row_listeners)
        {
            row_listener.selectionChanged(this, num_rows_selected, _selected_column);
        }
    }

    /**
     * Returns the selected column index of the viewer.
     * <p>
     * Used to get the column that the user wants to fill.  If the index
     * is less than 0 then this means a column was not selected.
     *
     * @return the 0-based selected column index, or -1 if a column was not selected
     */
    public int getSelectedColumn()
    {
        return _selected_column;
    }

    /**
     * Adds a selection listener to the viewer.  The listener can
     * be used to determine if the user has selected rows or a column
     * in the table.
     *
     * @param listener the listener to add
     */
    public void addRowSelectionListener(DatasetSelectionListener listener)
    {
        // Null listeners are rejected here, so the notification loop never calls through null.
        Assert.isNotNull(listener);

        _row_listeners = ArrayUtils.addTo(_row_listeners, listener);
    }

    /**
     * Removes a selection listener from the viewer.  The listener will
     * no longer receive state change notifications.
     *
     * @param listener the listener to remove
     */
    public void removeRowSelectionListener(DatasetSelectionListener listener)
    {
        _row_listeners = ArrayUtils.removeFrom(_row_listeners, listener);
    }
}
