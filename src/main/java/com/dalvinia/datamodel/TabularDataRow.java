/*
 * Row view over one index of a TabularDataProvider. getCells fetches every value from the provider
 * on each call and pairs it with the column at the same position.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;

public class TabularDataRow implements ReportTableRow
  {
    private int                    _row;
    private TabularDataProvider    _provider;
    private ArrayList<ReportTableColumn> _columns;
    private MetricRenderingContext _context;


    public TabularDataRow(int row, TabularDataProvider provider, ArrayList<ReportTableColumn> columns, MetricRenderingContext context)
      {
        _row      = row;
        _provider = provider;
        _columns  = columns;
        _context  = context;
      }


    @Override
    public ArrayList<ReportTableCell> getCells()
      {
        int cols = _provider.getNumberColumns();
        ArrayList<ReportTableCell> values = new ArrayList<ReportTableCell>(cols);

        // The column list must hold at least as many entries as the provider reports columns;
        // otherwise get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < cols; i++)
            values.add(new TabularDataCell(_provider.getValue(_row, i, _context), _columns.get(i)));

        return values;
      }

  }
