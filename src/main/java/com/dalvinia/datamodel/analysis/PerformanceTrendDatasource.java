/*
 * Builds the performance trend table for one testcase: one row per page, and one column for the
 * recorded run plus one per replay. Each cell holds that page's duration in seconds or its total
 * size. Properties are restored before extractData calls init, so saved graphable flags survive. A
 * selection returns the row's page whatever the column, and the parent item is the testcase.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

public class PerformanceTrendDatasource extends DefaultTabularDatasource {
  public PerformanceTrendDatasource (int type, PropertyMap props, HTTPTestCase testcase) {
    _type = type;
    _testcase = testcase;
    // Must run before extractData, since extractData calls init.
    restoreProperties(props);
    extractData();
  }
  private void extractData () {
    int num_columns = 1 + _testcase.getNumberReplays(); // Original run + (replays) 
    String column_labels[] = new String[num_columns];
    for (int i = 0;  i < num_columns;  i++) {
      // Columns are labelled by index. Example: 2 replays give "0", "1", "2".
      column_labels[i] = Integer.toString(i);
    }
    String label_column_label = TextFactory.getText("Page");
    int num_rows = _testcase.getCompositeSize();
    String row_labels[] = new String[num_rows];
    for (int i = 0;  i < num_rows;  i++) {
      row_labels[i] = _testcase.getTitle((WebPage)_testcase.childAt(i));
    }
    // Has to come before setData, which checks the data's shape against these labels.
    init(column_labels, label_column_label, row_labels);
    Number data[][] = new Number[num_rows][num_columns];
    for (int row_index = 0;  row_index < num_rows;  row_index++) {
      WebPage page = (WebPage)_testcase.childAt(row_index);
      data[row_index][0] = getValue(page);
      for (int col_index = 1;  col_index < num_columns;  col_index++) {
        try {
          // Column n reads replay n-1. Example: column 1 uses replay 0.
          page = (WebPage)_testcase.getReplayTestcase(col_index - 1).childAt(row_index);
          data[row_index][col_index] = getValue(page);
        }
        catch (IndexOutOfBoundsException ioob) {
          // The replay has no page at this index.
          data[row_index][col_index] = null;
        }
      }
    }
    setData(data);
  }
  private Float getValue (WebPage page) {
    if (_type == PerformanceTrendChart.TYPE_DURATION) {
      // ms to sec.
      return page.getDuration() / 1000.0f;
    }
    // Total size as a float, with no unit change.
    return (float)page.getTotalSize();
  }
  /**
   * @return The page of the testcase for the given row.
   */
  public Object getSelectionItem (int row, int column) {
    return _testcase.childAt(row);
  }
  public Object getParentItem () {
    return _testcase;
  }
  public int getType () {
    return _type;
  }
  private int _type;
  private HTTPTestCase _testcase;
}
