package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Render several MetricSets (from metrics.IMetricSet) through the MetricSetTabularModel
 * interface.
 */
public class MultipleMetricSetTabularModel
 implements MetricSetTabularModel
 {
  /**
   * Constructor.
   *
   * @param primary_set_def The definition (column structure) of the primary metric set
   * @param primary_set The primary metrics set
   * @param secondary_set_def The definition (column structure) of the secondary metric set
   * @param secondary_set The secondary metrics set
   * @param metric_def The selected metric definitions.  Each column value is taken from
   *                   the first set whose definition contains the metric, the primary
   *                   set being checked first.
   */
  public MultipleMetricSetTabularModel(
    MetricSetDefinition primary_set_def,
    IMetricSet primary_set,
    MetricSetDefinition secondary_set_def,
    IMetricSet secondary_set,
    MetricDefinition [] metric_def)
   {
    // The primary set comes first in the array, so a metric that both definitions contain is
    // always read from the primary set.
    this(
      new MetricSetDefinition []
       {
        primary_set_def,
        secondary_set_def,
       },
      new IMetricSet []
       {
        primary_set,
        secondary_set,
       },
      metric_def);

    return;
   }

  /**
   * Constructor.
   *
   * @param set_def The definition (column structure) of the metric sets
   * @param set The metrics sets
   * @param metric_def The selected metric definitions.  Each column value is taken from
   *                   the first set whose definition contains the metric.
   *                   Note that only MetricDefinitions that are found in the set_def will
   *                   be retained in the final metric_def.
   */
  public MultipleMetricSetTabularModel(
    MetricSetDefinition [] set_def,
    IMetricSet [] set,
    MetricDefinition [] metric_def)
   {
    // Each sets[k] is read by the column layout of set_def[k], so the two arrays must be parallel
    // and of equal length.
    int i, j, index;
    List<MetricDefinition> all_def;

    _set = set;

    // First pass: drop requested metrics that no set definition contains, keeping the caller's
    // order. A metric requested twice is kept twice and gives two columns.
    all_def = new ArrayList<MetricDefinition>();
    for( MetricDefinition mdef : metric_def )
     {
      for( i = 0; i < set_def.length; i++ )
       {
        index = set_def[i].findDefinitionIndex(mdef);
        if( index >= 0 )  // metric was found in the set_def
         {
          all_def.add(mdef);
          break; // the "i" loop
         }
       }
     }
    _metric_def = all_def.toArray(new MetricDefinition[all_def.size()]);

    // Second pass: for each kept column, find the owning set and the metric's position inside that
    // set's samples.
    _set_index = new int[_metric_def.length];
    _metric_index = new int[_metric_def.length];
    for( i = 0; i < _metric_def.length; i++ )
     {
      j = 0;
      // This loop has no bound of its own. It ends because the first pass kept only metrics that
      // some set_def contains, so j stops at or before set_def.length - 1.
      while(true)
       {
        // Scanning from j = 0 picks the same first matching set as the first pass did, so each
        // column maps to the set that caused it to be kept.
        index = set_def[j].findDefinitionIndex(_metric_def[i]);
        if( index >= 0 ) // metric was found in the set
         {
          _set_index[i] = j;
          _metric_index[i] = index;
          break; // the "j" loop
         }
        j++;
       }
     }

    return;
   }

  /**
   * Returns the Metric Definition used to render the specified column.
   *
   * @param column The column index to return.
   */
  public MetricDefinition getMetricDefinition(int column)
   { return _metric_def[column]; }

  /**
   * Returns the number of columns in this model.
   */
  public int getNumberColumns()
   { return _metric_def.length; }

  /**
   * Returns the number of rows in this model.
   */
  public int getNumberRows()
   { return _set[0].getNumberSamples(); }

  /**
   * Returns the type of the column - should return true if the column is numeric.
   * This is primarily of use in CSV-rendering.
   *
   * @param column The column index to check.
   */
  public boolean isColumnNumeric(int column)
   { return _metric_def[column].isNumeric(); }

  /**
   * Returns the title of the column.  Use the shortname for the Metric associated
   * with this column.
   *
   * @param column The column index to return.
   * @param context The rendering context in effect for this display
   */
  public String getColumnTitle(int column, MetricRenderingContext context)
   { return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[column].getName(), context); }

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
    return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[column].getDescription(), context);
   }

  /**
   * Returns the value to be displayed at the specified cell.
   *
   * @param row The row index of the given cell.
   * @param column The column index of the given cell.
   * @param context The rendering context in effect for this display
   */
  public String getValue(int row, int column, MetricRenderingContext context)
   { return internalGetValue( _set[_set_index[column]].getSample(row), column, null, context); }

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
   { return internalGetValue( _set[_set_index[column]].getSample(row), column, renderer, context); }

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
      renderer = _metric_def[column].getRenderer();
    // The column's position in the owning set's sample, not the column number, selects the metric.
    // A sample passed to getValue(ISample, ...) must therefore have the layout of the set that
    // owns this column.
    return renderer.render(sample.getMetric(_metric_index[column]), context);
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

  protected int [] _set_index;
  /**
   * _set_index[c] selects the entry of _set holding column c; _metric_index[c] is that metric's
   * position within the set's samples.
   */
  protected int [] _metric_index;
  /**
   * The row count comes from _set[0] only, while each cell reads the same row index from whichever
   * set owns its column.
   */
  protected IMetricSet [] _set;
  protected MetricDefinition [] _metric_def;

 }

/* END OF FILE */
