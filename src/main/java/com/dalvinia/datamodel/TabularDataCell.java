/*
 * Report table cell that pairs one display string with the column it belongs to.
 */
package com.dalvinia.datamodel;

import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableColumn;

public class TabularDataCell implements ReportTableCell
  {
    private String            _value;
    private ReportTableColumn _column;


    public TabularDataCell(String value, ReportTableColumn column)
      {
        // The raw value is stored as given, null included; any substitution happens only when
        // getValue is called.
        _value  = value;
        _column = column;
      }


    @Override
    public String getValue()
      {
        // A null or empty value renders as "&nbsp;", so the HTML cell is never empty.
        if ((_value == null) || (_value.length() == 0))
          {
            return "&nbsp;";
          }
        else
          {
            return _value;
          }
      }


    @Override
    public ReportTableColumn getColumn()
      {
        return _column;
      }
  }
