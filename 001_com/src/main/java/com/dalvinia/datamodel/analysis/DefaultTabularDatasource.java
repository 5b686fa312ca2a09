/*
 * Holds a row-major table of numbers with column labels, row labels, a label for the label column,
 * and one graphable flag per row. A subclass calls restoreProperties, then init with the labels,
 * then setData. The label arrays set by init bound every row and column check, and setData only
 * accepts data whose shape matches them. The graphable flags are the only state written to or read
 * from a PropertyMap, under one key.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

public abstract class DefaultTabularDatasource implements TabularDatasource {
  /**
   * Must run before init: init only fills in default flags for rows that were not restored. A null map
   * leaves the flags as they are.
   */
  public void restoreProperties (PropertyMap props) {
    if (props != null) {
      // Replaces any current flags outright. A restored array longer than the row labels is kept
      // as it is, because init only grows shorter ones.
      _row_graphable = props.getBooleanArray(PROPERTY_GRAPHABLE_STATE);
    }
  }
  public void saveProperties (PropertyMap props) {
    // Writes the whole flag array, including any entries past the current row count that were kept
    // from a restore.
    props.setBooleanArray(PROPERTY_GRAPHABLE_STATE, _row_graphable);
  }
  public void init (String column_labels[], String label_colum_label, String row_labels[]) {
    _column_labels = column_labels;
    _label_column_label = label_colum_label;
    _row_labels = row_labels;
    // Only when nothing was restored, so saved flags win. Every row then starts graphable. A
    // restored array shorter than the row labels is extended, and its new rows start graphable.
    if (_row_graphable == null) {
      _row_graphable = new boolean[_row_labels.length];
      for (int i = 0;  i < _row_graphable.length;  i++) {
        _row_graphable[i] = true;
      }
    }
    else if (_row_graphable.length < _row_labels.length) {
      boolean restored[] = _row_graphable;
      _row_graphable = new boolean[_row_labels.length];
      for (int i = 0;  i < _row_graphable.length;  i++) {
        // Example: restored {false, true} with 4 row labels gives {false, true, true, true}.
        _row_graphable[i] = i < restored.length ? restored[i] : true;
      }
    }
  }
  public void setData (Number[][] data) {
    // The column count is taken from the first row only. Example: 3 column labels and 2 row labels
    // need data of 2 rows whose first row has 3 entries.
    if (_column_labels.length != data[0].length) {
      throw new IllegalArgumentException("The number of column labels must be equal to the number of columns in data array (row major).");
    }
    else if (_row_labels.length != data.length) {
      throw new IllegalArgumentException("The number of row labels must be equal to the number of rows in data array (row major).");
    }
    // The array is kept by reference, not copied.
    _data = data;
  }
  public Number getValueObject (int row, int column) throws IllegalArgumentException {
    // Bounds come from the label arrays; setData has already made the data the same size, so a
    // passing index is valid in _data.
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    else if (column < 0  ||  column >= _column_labels.length) {
      throw new IllegalArgumentException("Column " + column + " does not exist.");
    }
    return _data[row][column];
  }
  public String getValueString (int row, int column) throws IllegalArgumentException {
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    else if (column < 0  ||  column >= _column_labels.length) {
      throw new IllegalArgumentException("Column " + column + " does not exist.");
    }
    // A null cell is shown as an empty string, not as "null".
    if (_data[row][column] == null) {
      return "";
    }
    return _data[row][column].toString();
  }
  public int getNumberColumns () {
    // Returns 0 before init has run.
    return _column_labels == null ? 0 : _column_labels.length;
  }
  public String getColumnLabel (int column) {
    if (column < 0  ||  column >= _column_labels.length) {
      throw new IllegalArgumentException("Column " + column + " does not exist.");
    }
    return _column_labels[column];
  }
  public int getNumberRows () {
    return _row_labels == null ? 0 : _row_labels.length;
  }
  public String getRowLabel (int row) {
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    return _row_labels[row];
  }
  public String getLabelColumnLabel () throws IllegalArgumentException {
    return _label_column_label;
  }
  public Object getSelectionItem (int row, int column) {
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    else if (column < 0  ||  column >= _column_labels.length) {
      throw new IllegalArgumentException("Column " + column + " does not exist.");
    }
    // Returns the cell value itself; subclasses may return a different object for the same cell.
    return _data[row][column];
  }
  public void setRowGraphable (int row, boolean graphable) {
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    // After init the flag array is at least as long as the row labels, so any row that passes the
    // check has a slot.
    _row_graphable[row] = graphable;
  }
  public boolean isRowGraphable (int row) {
    if (row < 0  ||  row >= _row_labels.length) {
      throw new IllegalArgumentException("Row " + row + " does not exist.");
    }
    return _row_graphable[row];
  }
  public Object getParentItem () {
    return null;
  }
  private String _column_labels[];
  private String _label_column_label;
  private String _row_labels[];
  private Number _data[][];
  private boolean _row_graphable[];
  /**
   * The single PropertyMap key under which the flag array is saved and restored.
   */
  private final static String PROPERTY_GRAPHABLE_STATE = "graphable.state";
}
