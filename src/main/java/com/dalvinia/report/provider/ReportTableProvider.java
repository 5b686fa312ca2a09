package com.dalvinia.report.provider;

import java.util.List;

/**
 * A table handed to a report template: its columns and rows of rendered cells.
 */
public interface ReportTableProvider
{
    List<ReportTableColumn> getColumns();

    List<ReportTableRow> getRows();

    boolean hasFooter();
}
