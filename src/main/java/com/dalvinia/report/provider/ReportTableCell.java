package com.dalvinia.report.provider;

/**
 * A rendered value in a row of a report table, with the column it belongs to.
 */
public interface ReportTableCell
{
    String getValue();

    ReportTableColumn getColumn();
}
