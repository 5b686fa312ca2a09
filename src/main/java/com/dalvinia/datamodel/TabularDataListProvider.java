/*
 * Adapts a TabularDataProvider into a ReportTableProvider. Column objects are built on the first
 * getColumns call and cached. getRows builds new row wrappers on every call; each shares the
 * cached column list and reads cell values from the provider on demand. hasFooter reports a footer
 * only after the columns have been built, which getRows ensures.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;

public class TabularDataListProvider implements ReportTableProvider
  {
    private TabularDataProvider         _provider;
    private ArrayList<ReportTableColumn> _columns;


    public TabularDataListProvider(TabularDataProvider provider, MetricRenderingContext context)
      {
        _provider = provider;
        _context  = context;
      }


    /**
     * Must be called before the first getColumns call, because the columns are cached after that.
     * The array needs an entry for each provider column.
     */
    public void setColumnAlignment(ReportTableColumn.Alignment[] alignment)
      {
        _alignment = alignment;
      }

    @Override
    public ArrayList<ReportTableColumn> getColumns()
      {
        if (_columns == null)
          {
            _has_footer = false;

            int num_columns = _provider.getNumberColumns();
            ArrayList<ReportTableColumn> columns = new ArrayList<ReportTableColumn>(num_columns);

            for (int i = 0; i < num_columns; i++)
              {
                String footer = _provider.getColumnFooter(i, _context);
                ReportTableColumn.Alignment alignment;

                // Without explicit alignments, numeric columns align right and all other columns
                // align left.
                if (_alignment == null)
                  {
                    if (_provider.isColumnNumeric(i))
                        alignment = ReportTableColumn.Alignment.RIGHT;
                    else
                        alignment = ReportTableColumn.Alignment.LEFT;

                    columns.add(new TabularDataColumn(_provider.getColumnTitle(i, _context), alignment, footer, _provider.getColumnDescription(i, _context)));
                  }
                else
                    columns.add(new TabularDataColumn(_provider.getColumnTitle(i, _context), _alignment[i], footer, _provider.getColumnDescription(i, _context)));

                // Any non-null footer, even an empty one, makes the table report a footer.
                if (footer != null)
                    _has_footer = true;
              }

            _columns = columns;
          }

        return _columns;
      }

    @Override
    public ArrayList<ReportTableRow> getRows()
      {
        // Ensures _columns is built before the rows take a reference to it.
        getColumns();

        int number_rows = _provider.getNumberRows();
        ArrayList<ReportTableRow> rows = new ArrayList<ReportTableRow>(number_rows);

        for (int i = 0; i < number_rows; i++)
            rows.add(new TabularDataRow(i, _provider, _columns, _context));

        return rows;
      }

    @Override
    public boolean hasFooter()
      {
        return _has_footer;
      }

    private ReportTableColumn.Alignment[] _alignment = null;
    private boolean           _has_footer;
    private MetricRenderingContext _context;
  }
