/*
 * Saves a report table provider into a flat property map as strings and rebuilds it from those
 * strings. The store method writes the table's size to the entry under "TABLE." plus the name, as
 * "rows,columns". It then writes one encoded array per column and one per row, each keyed by the
 * table name and a zero-based index. The load method reads the same keys back, but it takes the
 * column and row counts as arguments instead of reading them from the table entry. It takes
 * columns before rows, the reverse of the order in the stored string.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.datamodel.TabularDataColumn;
import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableColumn.Alignment;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.util.List;

public class ReportTableProviderStorage {
  private static final String TABLE = "TABLE.";
  private static final String COLUMN = "COLUMN.";
  private static final String ROW = "ROW.";

  public static void store(ReportTableProvider provider, String name, PropertyMap props) {
    int rows = provider.getRows().size();
    int columns = provider.getColumns().size();

    // table entry holds the dimensions as "rows,columns"
    String table_base_key = TABLE + name;
    props.setString(table_base_key, "" + rows + "," + columns);

    int column_index = 0;
    for (ReportTableColumn column : provider.getColumns()) {
      String[] values = new String[4];
      values[0] = column.getName();

      values[1] = column.getDescription();
      // A null description is stored as "" so that the encoded array has no null slot, so load
      // returns "" rather than null.
      if (values[1] == null) { values[1] = ""; }

      values[2] = column.getFooter();
      if (values[2] == null) { values[2] = ""; }

      Alignment alignment = column.getAlignment();
      // A missing alignment is stored as LEFT, so that Alignment.valueOf in load always gets a
      // constant name.
      if (alignment == null) { alignment = Alignment.LEFT; }
      values[3] = alignment.name();

      // For a table "sales", the third column is stored under "COLUMN.sales.2" as name,
      // description, footer and alignment.
      props.setString(buildColumnKey(name, column_index), StringUtils.encodeArray(values));
      column_index++;
    }

    int row_index = 0;
    for (ReportTableRow row : provider.getRows()) {
      List<ReportTableCell> cells = row.getCells();
      String[] values = new String[cells.size()];
      for (int i = 0; i < cells.size(); i++) {
        // The length of a row entry comes from that row's own cell count, so entries for different
        // rows can differ in length.
        values[i] = cells.get(i).getValue();
      }

      props.setString(buildRowKey(name, row_index), StringUtils.encodeArray(values));
      row_index++;
    }
  }

  public static ReportTableProvider load(String name, PropertyMap props, int columns, int rows) throws IOException {
    RestoredReportTableProvider provider = new RestoredReportTableProvider();

    for (int column_index = 0; column_index < columns; column_index++) {
      String column = props.getString(buildColumnKey(name, column_index));
      String[] values = StringUtils.decodeArray(column);
      // The constructor takes the footer (index 2) before the description (index 1), the reverse
      // of the stored order.
      provider.addColumn(new TabularDataColumn(values[0], Alignment.valueOf(values[3]), values[2], values[1]));
    }

    for (int row_index = 0; row_index < rows; row_index++) {
      String row = props.getString(buildRowKey(name, row_index));
      String[] values = StringUtils.decodeArray(row);
      // Each rebuilt row keeps a reference to the new provider and gets the decoded cell values in
      // stored order.
      provider.addRow(new RestoredReportTableRow(provider, values));
    }

    return provider;
  }

  private static String buildRowKey(String table_name, int row) {
    return ROW + table_name + "." + row;
  }

  private static String buildColumnKey(String table_name, int column) {
    return COLUMN + table_name + "." + column;
  }
}
