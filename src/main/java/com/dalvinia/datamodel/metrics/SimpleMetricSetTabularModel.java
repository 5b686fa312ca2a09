package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

/**
 * Render a MetricSet (from metrics.IMetricSet) through the MetricSetTabularModel
 * interface.
 */
public class SimpleMetricSetTabularModel
 implements MetricSetTabularModel
 {
  /**
   * Constructor.
   *
   * @param set_def The definition (column structure) of the metric set
   * @param set The metrics set
   */
  public SimpleMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set)
   {
    // Neither argument is copied, so changes to the set show up in the model.
    _set_def = set_def;
    _set = set;
    return;
   }

  /**
   * Returns the Metric Definition used to render the specified column.
   *
   * @param column The column index to return.
   */
  public MetricDefinition getMetricDefinition(int column)
   { return _set_def.getDefinition(column); }

  /**
   * Returns the number of columns in this model.
   */
  public int getNumberColumns()
   { return _set_def.getNumberDefinitions(); }

  /**
   * Returns the number of rows in this model.
   */
  public int getNumberRows()
   { return _set.getNumberSamples(); }

  /**
   * Returns the type of the column - should return true if the column is numeric.
   * This is primarily of use in CSV-rendering.
   *
   * @param column The column index to check.
   */
  public boolean isColumnNumeric(int column)
   { return _set_def.getDefinition(column).isNumeric(); }

  /**
   * Returns the title of the column.  Use the shortname for the Metric associated
   * with this column, or the export name when rendering CSV.
   *
   * @param column The column index to return.
   * @param context The rendering context in effect for this display
   */
  public String getColumnTitle(int column, MetricRenderingContext context)
   {
    // CSV output titles columns by export name; all other contexts use the short name.
    if( context instanceof CsvContext )
      return MetricRenderer.DEFAULT.renderDefaultString(_set_def.getDefinition(column).getExportName(), context);
    else
      return MetricRenderer.DEFAULT.renderDefaultString(_set_def.getDefinition(column).getName(), context);
   }

  /**
   * Returns the description of the column.  Use the longer descriptive name for
   * the tooltip, and so on.
   *
   * @param column The column index to return.
   * @param context The rendering context in effect for this display.
   */
  public String getColumnDescription(int column, MetricRenderingContext context)
   {
    // The description is rendered with a copy of a ReportContext built with false. The caller's
    // context object is left unchanged.
    if( context instanceof ReportContext )
      context = new ReportContext((ReportContext)context, false);
    // The text is the name and description on separate lines.
    return MetricRenderer.DEFAULT.renderDefaultString(
      _set_def.getDefinition(column).getName()
        + "\n"
        + _set_def.getDefinition(column).getDescription(),
      context);
   }

  /**
   * Returns the value to be displayed at the specified cell.
   *
   * @param row The row index of the given cell.
   * @param column The column index of the given cell.
   * @param context The rendering context in effect for this display
   */
  public String getValue(int row, int column, MetricRenderingContext context)
   { return internalGetValue( _set.getSample(row), column, null, context); }

  /**
   * Returns the value to be displayed at the specified cell.
   *
   * @param sample The ISample to be processed.
   * @param column The column index of the given cell.
   * @param context The rendering context in effect for this display
   */
  public String getValue(ISample sample, int column, MetricRenderingContext context)
   { return internalGetValue(sample, column, null, context); }

  /**
   * Returns the value to be displayed at the specified cell, but with the options of
   * using a different renderer for this output.
   * <p>
   * This method should be used with care because it requires that the caller know
   * what sort of renderer is appropriate for this field.
   *
   * @param row The row index of the given cell.
   * @param column The column index of the given cell.
   * @param renderer The rendering engine to use, else the default for the column.
   * @param context The rendering context in effect for this display
   */
  public String getValue(
    int row,
    int column,
    MetricRenderer renderer,
    MetricRenderingContext context)
   { return internalGetValue( _set.getSample(row), column, renderer, context); }

  /**
   * There are 3 external getValue methods that all map to this common private one.
   */
  private String internalGetValue(
    ISample sample,
    int column,
    MetricRenderer renderer,
    MetricRenderingContext context)
   {
    // A null renderer means the column's own default renderer is used.
    if( renderer == null )
      renderer = _set_def.getDefinition(column).getRenderer();
    // Here the column index is also the metric's position in the sample, unlike
    // MultipleMetricSetTabularModel, which maps columns through _metric_index.
    return renderer.render(sample.getMetric(column), context);
   }

  /**
   * Return the column footer -  can be null to indicate no footer for this column.
   *
   * @param column The column index to return for.
   * @param context The rendering context in effect for this display
   */
  public String getColumnFooter(int column, MetricRenderingContext context)
   { return null; }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // FIELDS
  //

  protected MetricSetDefinition _set_def;
  protected IMetricSet _set;

 }

/* END OF FILE */
