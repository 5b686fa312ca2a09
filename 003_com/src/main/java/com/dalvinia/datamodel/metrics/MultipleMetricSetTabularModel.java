package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A model for viewing one or more metric sets. This implementation assumes the
 * sample order in parallel sets is the same.
 * 
 */
public class MultipleMetricSetTabularModel implements MetricSetTabularModel
{
    /**
     * Create the model between two sets.
     * 
     * @param primary_definition Definition of the primary set.
     * @param primary_set Metric set for the primary column.
     * @param secondary_definition Definition of the secondary set.
     * @param secondary_set Metric set for the secondary column.
     * @param metric_def MetricDefinitions to include in the representation.
     *            Notice that if this arrays includes a defintion that is not in
     *            either of the definitions, it will be dropped. No error is
     *            thrown and no trace of the definition's existance is kept.
     */
    public MultipleMetricSetTabularModel(final MetricSetDefinition primary_definition,
                                         final MetricSet primary_set,
                                         final MetricSetDefinition secondary_definition,
                                         final MetricSet secondary_set,
                                         final MetricDefinition[] metric_def)
    {
        // The primary set becomes set 0, so it supplies the row count.
        this(new MetricSetDefinition[]
        { primary_definition, secondary_definition },
             new MetricSet[]
             { primary_set, secondary_set },
             metric_def);
    }

    /**
     * Create the model between all the sets.
     * 
     * @param information_sets Array containing the definition of each set of
     *            metrics.
     * @param metric_sets Array of the Metric Sets we will be iterating through.
     *            <b>The array must correspond to the index of
     *            information_sets.</b>
     * @param metric_def MetricDefinitions to include in the representation.
     *            Notice that if this arrays includes a defintion that is not in
     *            any of the definition, it will be dropped. No error is thrown
     *            and no trace of the definition's existance is kept.
     */
    public MultipleMetricSetTabularModel(final MetricSetDefinition[] information_sets,
                                         final MetricSet[] metric_sets,
                                         final MetricDefinition[] metric_def)
    {
        // The arrays are kept as given, so a caller's later changes to them show through.
        _set = metric_sets;

        //
        // First step, we will trim the metric_def entries so that they match
        // the metric set definitions provided.
        //
        final List<MetricDefinition> metric_definition_buffer = new ArrayList<MetricDefinition>();
        // Columns keep the order of metric_def. A definition listed twice yields two columns.
        for (final MetricDefinition definition : metric_def)
        {
            for (int ix = 0; ix < information_sets.length; ix++)
            {
                if (information_sets[ix].findDefinitionIndex(definition) >= 0)
                {
                    metric_definition_buffer.add(definition);
                    // Stops at the first set containing the definition, so each definition is
                    // added only once.
                    break;
                }
            }
        }
        _metric_def = metric_definition_buffer.toArray(new MetricDefinition[metric_definition_buffer.size()]);

        _set_index = new int[_metric_def.length];
        _metric_index = new int[_metric_def.length];

        // The first set containing the definition owns the column. Example: a definition at index
        // 3 of set 1 only gives _set_index 1 and _metric_index 3.
        for (int ix = 0; ix < _metric_def.length; ix++)
        {
            for (int jx = 0; jx < information_sets.length; jx++)
            {
                int index = information_sets[jx].findDefinitionIndex(_metric_def[ix]);
                if (index >= 0)
                {
                    _set_index[ix] = jx;
                    _metric_index[ix] = index;
                    break;
                }
            }
        }
    }

    public MetricDefinition getMetricDefinition(int index)
    {
        return _metric_def[index];
    }

    public int getNumberColumns()
    {
        return _metric_def.length;
    }

    /**
     * Return the number of rows that will be present in the representation. The
     * number is taken from the first set. <b>The user is asserting the
     * different sets associated with this model use the same base index as the
     * first set.</b>
     */
    public int getNumberRows()
    {
        // Needs at least one set. Rows of the other sets must line up with set 0.
        return _set[0].getNumberSamples();
    }

    /**
     * Tells whether the values returned by this column are numeric (if they
     * are, they can be plotted).
     * 
     * @param column_index Index of the metric for which we desire to know if it
     *            is numeric.
     */
    public boolean isColumnNumeric(int column_index)
    {
        return _metric_def[column_index].isNumeric();
    }

    /**
     * Return the beautified column title. By default this is MetricDefinition's
     * name to which the renderer associated with the metric definition is used.
     * 
     * @param index Index of the column.
     * @param context The rendering context in which the column title is to be
     *            displayed.
     */
    public String getColumnTitle(int index, MetricRenderingContext context)
    {
        // The title always uses the default renderer, never the column's own renderer.
        return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[index].getName(), context);
    }

    public String getColumnDescription(int index, MetricRenderingContext context)
    {
        if (context instanceof ReportContext)
        {
            // Reports need their columns to fit, use the short name always
            context = new ReportContext((ReportContext) context, false);
        }

        return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[index].getDescription(), context);
    }

    /**
     * Default Column footer for this implementation. Always returns null.
     * 
     * @param index Index of the column.
     * @param context Context in which the footer is to be rendered
     */
    public String getColumnFooter(int index, MetricRenderingContext context)
    {
        return null;
    }

    public String getValue(int row_index, int column_index, MetricRenderingContext context)
    {
        // The row comes from the set owning the column, at the same row index.
        return internalGetValue(_set[_set_index[column_index]].getSample(row_index), column_index, null, context);
    }

    /**
     * Get the rendered value of the metric at the specified column index of the
     * given sample.
     * 
     * @param sample Sample containing the data we are to render
     * @param column_index the column index.
     * @param context The context in which the value is to be rendered
     */
    public String getValue(Sample sample, final int column_index, final MetricRenderingContext context)
    {
        // The sample must come from the set owning the column, because _metric_index is relative
        // to that set's definition.
        return internalGetValue(sample, column_index, null, context);
    }

    public String getValue(int row_index,
                           int column_index,
                           MetricRenderer renderer,
                           MetricRenderingContext context)
    {
        return internalGetValue(_set[_set_index[column_index]].getSample(row_index), column_index, renderer, context);
    }

    private String internalGetValue(Sample sample,
                                    int column_index,
                                    MetricRenderer renderer,
                                    MetricRenderingContext context)
    {
        // A null renderer means the column definition's renderer, which is DEFAULT when none is
        // assigned.
        if (renderer == null)
            renderer = _metric_def[column_index].getRenderer();

        return renderer.render(sample.getMetric(_metric_index[column_index]), context);
    }

    /**
     * Metric set where we get the data from.
     */
    protected MetricSet[]		_set;
    /**
     * Index of the metric at position N in _metric_def. For each metric_def,
     * the index corresponds to the following:
     * 
     * metric_value = _set[_set_index[N]].getSample(row).getMetric(_metric_index[N]);
     */
    protected int[]				_set_index;
    protected int[]				_metric_index;
    /**
     * Array of metric definitions which we will display through this interface.
     * It is used to return the details of each column.
     */
    protected MetricDefinition[]		_metric_def;
}
