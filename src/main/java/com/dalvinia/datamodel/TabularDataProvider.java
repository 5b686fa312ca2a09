package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * A table of values, rendered as strings for a given {@link MetricRenderingContext}: for
 * display, export to CSV or a report.
 */
public interface TabularDataProvider
{
    int getNumberColumns();

    int getNumberRows();

    boolean isColumnNumeric(int column);

    String getColumnTitle(int column, MetricRenderingContext context);

    String getColumnDescription(int column, MetricRenderingContext context);

    String getColumnFooter(int column, MetricRenderingContext context);

    String getValue(int row, int column, MetricRenderingContext context);
}
