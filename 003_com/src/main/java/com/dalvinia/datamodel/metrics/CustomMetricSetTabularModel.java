/*
 * Narrows a single-set tabular model to a chosen list of metrics, optionally with custom titles
 * and footers. Display columns map to the parent model's columns through _column_index, and each
 * column getter translates through it before delegating. Metrics the set definition lacks are
 * pruned in the constructor, and their titles are dropped at the same positions. With no metric
 * list, every definition in the set is shown in order.
 */
package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

public class CustomMetricSetTabularModel
	extends SimpleMetricSetTabularModel
{
	/**
	 * Entry i is the parent column for display column i. A value of -1 marks a metric that could
	 * not be resolved.
	 */
	private int[] _column_index;

	private String _titles[];
	private String _footers[];

	public CustomMetricSetTabularModel(
		MetricSetDefinition setdef,
		MetricSet samples,
		MetricDefinition[] metrics)
	{
		this(setdef, samples, metrics, null);
	}

	public CustomMetricSetTabularModel(
		MetricSetDefinition setdef,
		MetricSet samples,
		MetricDefinition[] metrics,
		String[] titles)
	{
		super(setdef, samples);
        if (metrics != null)
        { MetricDefinition[] kept = pruneMetrics(metrics,setdef);
          // pruneMetrics returns the same array when nothing is pruned, so this identity check
          // skips title pruning in that case.
          if (titles != null && kept != metrics)
            titles = pruneTitles(titles, metrics, setdef);
          metrics = kept;
        }
		init_metrics(metrics, setdef);
		_titles = titles;
	}

	public static MetricDefinition[] pruneMetrics(MetricDefinition[] metrics, MetricSetDefinition setdef)
	{
		int pruned = 0;
		for (MetricDefinition metric : metrics)
		{
			// The first pass only counts misses so the result can be sized exactly. For example, 5
			// metrics with 2 missing yield a 3-element array.
			if (setdef.findDefinitionIndex(metric) == -1)
			{
				pruned++;
			}
		}
		if (pruned == 0)
		{
			return metrics;
		}
		MetricDefinition[] temp_metrics = new MetricDefinition[metrics.length - pruned];
		int n = 0;
		for (MetricDefinition metric : metrics)
		{
			if (setdef.findDefinitionIndex(metric) >= 0)
				temp_metrics[n++] = metric;
		}
		return temp_metrics;
	}

	private static String[] pruneTitles(String[] titles, MetricDefinition[] metrics, MetricSetDefinition setdef)
	{
		List<String> kept = new ArrayList<String>();
		// Titles pair with metrics by position and stop at the shorter array, so any entries
		// beyond it are dropped.
		for (int i = 0 ; i < metrics.length && i < titles.length ; i++)
		{
			if (setdef.findDefinitionIndex(metrics[i]) >= 0)
				kept.add(titles[i]);
		}
		return kept.toArray(new String[kept.size()]);
	}

	private void init_metrics(MetricDefinition[] metrics, MetricSetDefinition setdef)
	{
		if (metrics == null)
		{
			// special case - use default list.
			_column_index = new int[setdef.getNumberDefinitions()];
			for (int i = 0 ; i < _column_index.length ; i++)
				_column_index[i] = i;
		}
		else
		{
			_column_index = new int[metrics.length];
			for (int i = 0 ; i < _column_index.length ; i++)
			{
				// The lookup goes through the inherited _set_def. A miss is logged and leaves -1
				// in the map.
				_column_index[i] = _set_def.findDefinitionIndex(metrics[i]);
				if (_column_index[i] == -1)
					Debug.log.out("CustomMetricSetTabularModel.CustomMetricSetTabularModel() - " +
						"Unable to resolve definition: " + metrics[i].getName());
			}
		}


	}

	public MetricDefinition getMetricDefinition(int column)
	{
		return _set_def.getDefinition(_column_index[column]);
	}

	public int getNumberColumns()
	{
		return _column_index.length;
	}

    public boolean isColumnNumeric(int column)
    {
        return super.isColumnNumeric(_column_index[column]);
    }

    public String getColumnTitle(int column, MetricRenderingContext context)
	{
		if (_titles == null)
        {
        	return super.getColumnTitle(_column_index[column], context);
        }
        else
		{
        	// Custom titles are indexed by display column and rendered as plain strings through
        	// the default renderer.
        	return MetricRenderer.DEFAULT.renderDefaultString(_titles[column],context);
        }
    }

    public String getColumnDescription(int column, MetricRenderingContext context)
	{
		if (context instanceof ReportContext)
		{
			ReportContext ctx = (ReportContext) context;
			// A report context is replaced by a copy built with the flag false before the parent
			// renders the description.
			context = new ReportContext(ctx, false);
		}
		return super.getColumnDescription(_column_index[column], context);
	}

	public String getValue(int row, int column, MetricRenderingContext context)
	{
		return super.getValue(row, _column_index[column], context);
	}

	public String getValue(Sample sample, int column, MetricRenderingContext context)
	{
		return super.getValue(sample, _column_index[column], context);
	}

	public void setFooters(String[] footers)
	{
		_footers = footers;
	}

	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		if (_footers == null)
		{
			// Like the other getters, the footer maps the column with _column_index.
			return super.getColumnFooter(_column_index[column], context);
		}
		else
		{
			return _footers[column];
		}
	}
}
