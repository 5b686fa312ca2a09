/*
 * Supplies a TableManager with its rows and columns from a DataSet. Each row is identified by its
 * boxed Integer index, and each column by a ColumnData built from the dataset's field names. Until
 * setDataset is called, a placeholder grid of 3 rows by 4 columns is served, and each cell shows
 * its own coordinates. setDataset replaces both arrays rather than updating them, so getColumnData
 * and getElements must be read again after each call to build a matching table. Most of the other
 * listener callbacks do nothing or return null or false.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Adapter to access data from a dataset.
 *
 */
public class DatasetTableListenerAdapter implements TableManagerListener
{
    /**
     * Create a new DatasetTableListenerAdapter.
     * @param editable true if the dataset can be modified
     *
     */
    public DatasetTableListenerAdapter(final boolean editable)
    {
        // The two branches below differ only in the eighth ColumnData argument, which takes the
        // value of this flag; setDataset repeats the same choice.
        _editable = editable;
        // The placeholder content is 3 elements, the indices 0, 1 and 2. getText renders them as
        // coordinates while no dataset is set.
        _element_list = new Integer[3];
        for (int i = 0; i < _element_list.length; i++)
        {
            _element_list[i] = i;
        }
        // The 4 placeholder columns are headed "0 ", "1 ", "2 " and "3 ", which is the index
        // followed by a space.
        _columns = new ColumnData[4];
        for (int i = 0; i < _columns.length; i++)
        {
            if (_editable)
            {
                _columns[i] = new ColumnData(i + " ", false, 20, false, false, true, SWT.LEFT, true, 50);
            }
            else
            {
                _columns[i] = new ColumnData(i + " ", false, 20, false, false, true, SWT.LEFT, false, 50);
            }
        }
    }

    /**
     * Set the dataset to show.
     * @param ds
     */
    public void setDataset(final DataSet ds)
    {
        // The dataset must be non-null, because its row and field counts are read right away.
        _dataset = ds;
        // setup elements
        _element_list = new Integer[_dataset.getNumberRows()];
        // The elements are the row indices 0 to n-1, so a dataset with 0 rows gives an empty
        // element array. getText and textModified cast each element back to Integer to find the
        // row.
        for (int i = 0; i < _element_list.length; i++)
        {
            _element_list[i] = i;
        }
        // setup columns
        _columns = new ColumnData[_dataset.getNumberFields()];
        for (int i = 0; i < _columns.length; i++)
        {
            if (_editable)
            {
                _columns[i] = new ColumnData(_dataset.getFieldNames()[i], false, 20, false, false, true, SWT.LEFT, true, 50);
            }
            else
            {
                _columns[i] = new ColumnData(_dataset.getFieldNames()[i], false, 20, false, false, true, SWT.LEFT, false, 50);
            }
        }
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getTooltip(Object, int)
     */
    public String getTooltip(final Object element, final int columnIndex)
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getImage(Object, int)
     */
    public Image getImage(final Object first, final int second)
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getText(Object, int)
     */
    public String getText(final Object first, final int second)
    {
        // Before any dataset is set, a cell's text is the element, a slash and the column index.
        // For example, element 2 in column 1 gives "2/1".
        if (_dataset == null)
        {
            return first.toString() + "/" + second; // NOTRANS
        }
        Integer row = (Integer) first;
        int col = second;
        // DataSet.getValue takes the column index first and then the row index.
        return _dataset.getValue(col, row.intValue());
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getElements()
     */
    public Object[] getElements()
    {
        // This returns the field's own array rather than a copy.
        return _element_list;
    }

    /**
     * @return the column definitions
     */
    public ColumnData[] getColumnData()
    {
        return _columns;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(final Event event)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#textModified(Object, int, int, java.lang.String)
     */
    public void textModified(final Object dataObject, final int column, final int rawColumn, final String text)
    {
        // The element is the boxed row index taken from getElements. setValue takes the row first,
        // then the raw column, then the new text.
        Integer row = (Integer) dataObject;
        _dataset.setValue(row, rawColumn, text);
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getEmptyRowItem()
     */
    public Object getEmptyRowItem()
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#columnSelected(int)
     */
    public void columnSelected(final int colIndex)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#keyPressed(org.eclipse.swt.events.KeyEvent, int, int, java.lang.String)
     */
    public void keyPressed(final KeyEvent keyEvent, final int column, final int rawColumn, final String text)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#keyReleased(org.eclipse.swt.events.KeyEvent, int, int, java.lang.String)
     */
    public void keyReleased(final KeyEvent keyEvent, final int column, final int rawColumn, final String text)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#isEditable(Object, int)
     */
    public boolean isEditable(final Object element, final int column)
    {
        return false;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getColumnListener(int)
     */
    public Listener getColumnListener(final int index)
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#columnModified(java.lang.String, Object, int)
     */
    public void columnModified(final String data, final Object dataObject, final int index)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#editStarted()
     */
    public void editStarted()
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#editCompleted()
     */
    public void editCompleted()
    {
    }

    // Unsupported operations

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#initializeItem(Object)
     */
    public void initializeItem(final Object element)
    {
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getBackground(Object, int)
     */
    public RGB getBackground(final Object element, final int columnIndex)
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getForeground(Object, int)
     */
    public RGB getForeground(final Object element, final int columnIndex)
    {
        return null;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#validToSave()
     */
    public boolean validToSave()
    {
        return false;
    }

    /**
     * @see com.dalvinia.swt.table.TableManagerListener#getComboItems(int, int)
     */
    public ComboData getComboItems(final int row, final int column)
    {
        return null;
    }

    private boolean _editable;
    // Actual data
    private DataSet _dataset = null;
    /**
     * Holds the Integer row indices that are handed to the table as its elements. It is replaced
     * whenever setDataset is called.
     */
    private Object[] _element_list;
    /**
     * Holds the column definitions, which are rebuilt from the field names on each call to
     * setDataset.
     */
    private ColumnData[] _columns;
}
