package com.dalvinia.report.provider;

import java.util.List;

/**
 * A row of a report table: one cell per column.
 */
public interface ReportTableRow
{
    List<ReportTableCell> getCells();
}
