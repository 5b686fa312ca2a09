/*
 * Holds a column index and a numeric-only flag. The index can be replaced after construction, the
 * flag cannot, and toString reports both values.
 */
package com.dalvinia.swt;

public class TextData {
  public TextData(Integer column_index, boolean numeric_only) {
    _numericOnly = numeric_only;
    _columnIndex = column_index;
  }
  
  public boolean isNumeric() {
    return _numericOnly;
  }
  
  public Integer getColumnIndex() {
    return _columnIndex;
  }
  
  public void setColumnIndex(Integer _column_index) {
    this._columnIndex = _column_index;
  }
  
  @Override
  public String toString() {
    return new String("TextData: Column Index="+_columnIndex+" Is Numeric="+_numericOnly);
  }
  
  //members
  private boolean _numericOnly;
  private Integer _columnIndex;
}
