package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.TabularDataProvider;

/**
 * An interface to a sample set of data.
 * 
 */
public interface MetricSetTabularModel extends TabularDataProvider
{
    /**
     * Columns are numbered from 0 to getNumberColumns() - 1. Returns the definition behind a
     * column.
     */
    public MetricDefinition getMetricDefinition(int index);

    public int getNumberColumns();

    /**
     * One row per sample. The row index given to getValue must fall in this range.
     */
    public int getNumberRows();

    /**
     * Numeric columns are the ones that can be plotted.
     */
    public boolean isColumnNumeric(int index);

    /**
     * Return the beautified column title. By default this is MetricDefinition's
     * name to which the renderer associated with the metric definition is used.
     * 
     * @param index Index of the column.
     * @param context The rendering context in which the column title is to be
     *            displayed.
     */
    public String getColumnTitle(int index, MetricRenderingContext context);

    /**
     * Get the value of the cell in the given row and column index. If the
     * column index is a PredefinedMetricSeriesDefinition which contains an
     * override Renderer then it will be used to render the value. Otherwise it
     * will default to the underlying MetricDefinition"
     * 
     * @param row_index the row index.
     * @param column_index the column index.
     * @param context the context in which the element is requested to
     *            be rendered
     */
    public String getValue(int row_index, int column_index, MetricRenderingContext context);

    /**
     * Get the formatted metric value at the specified column index of the given
     * sample. If the column index is a PredefinedMetricSeriesDefinition which
     * contains an override Renderer then it will be used to render the value.
     * Otherwise it will default to the underlying MetricDefinition"
     * 
     * @param sample Sample containing the data we are to render
     * @param column_index the column index.
     * @param context the context in which the element is requested to
     *            be rendered
     */
    public String getValue(ISample sample, int column_index, MetricRenderingContext context);

    /**
     * Get the column footer. May return null.
     * 
     * @param column_index Index of the column.
     * @param context Context in which the footer is to be rendered
     */
    public String getColumnFooter(int column_index, MetricRenderingContext context);

    /**
     * Get the long description of the column. If a description for the metric
     * has not been defined, the value returned from this call is undefined.
     * Otherwise this method should not return null.
     */
    public String getColumnDescription(int column_index, MetricRenderingContext context);
}
