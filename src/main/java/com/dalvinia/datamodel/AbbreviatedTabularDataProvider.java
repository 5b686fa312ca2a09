/*
 * Wraps another tabular provider and, when the parent has more rows than a size hint allows, shows
 * only every n-th parent row. Column metadata passes through unchanged. The row count and the row
 * index are both scaled by the same step from getN, so row r here maps to parent row r * n. A hint
 * of zero or less turns the sampling off.
 */
package com.dalvinia.datamodel;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * This class creates a list of tabular data that either contains the complete list of the list to be
 * filtered, or is an abbreviated selection of the list to be filtered.
 *
 */
public class AbbreviatedTabularDataProvider implements TabularDataProvider
  {
    private TabularDataProvider _parent;
    private int                 _size_hint;


    public AbbreviatedTabularDataProvider(TabularDataProvider parent)
      {
        // The default hint comes from the report table rows setting in the system properties.
        this(parent, SystemProperties.getInstance().getReportTableRowsHint());
      }


    public AbbreviatedTabularDataProvider(TabularDataProvider parent, int size_hint)
      {
        _parent    = parent;
        _size_hint = size_hint;
      }


    @Override
    public int getNumberColumns()
      {
        return _parent.getNumberColumns();
      }


    // step between the parent rows that are shown
    public int getN()
      {
        int number_rows = _parent.getNumberRows();
        int n           = 1;

        // With 1000 rows and a hint of 100, n = 1000 / 100 - 1 = 9. With 150 rows, 150 / 100 - 1 =
        // 0 is raised to 1, so all rows stay.
        if ((number_rows / n) > _size_hint)
            n = Math.max(1, (number_rows / _size_hint) - 1);

        return n;
      }


    @Override
    public int getNumberRows()
      {
        int number_rows = _parent.getNumberRows();

        // Checked before getN is called, because getN divides by the hint.
        if (_size_hint <= 0)
            return number_rows;

        // With n = 9 and 1000 rows this gives 111 rows, and the last one maps to parent row 990.
        return number_rows / getN();
      }


    @Override
    public boolean isColumnNumeric(int column)
      {
        return _parent.isColumnNumeric(column);
      }


    @Override
    public String getColumnTitle(int column, MetricRenderingContext context)
      {
        return _parent.getColumnTitle(column, context);
      }


    @Override
    public String getColumnDescription(int column, MetricRenderingContext context)
      {
        return _parent.getColumnDescription(column, context);
      }


    @Override
    public String getColumnFooter(int column, MetricRenderingContext context)
      {
        return _parent.getColumnFooter(column, context);
      }


    @Override
    public String getValue(int row, int column, MetricRenderingContext context)
      {
        if (_size_hint <= 0)
            return _parent.getValue(row, column, context);

        return _parent.getValue(row * getN(), column, context);
      }
  }
