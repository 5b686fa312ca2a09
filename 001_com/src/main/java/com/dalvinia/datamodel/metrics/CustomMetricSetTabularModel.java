/*
 * Shows a metric set as a table whose columns are a chosen subset and order of its metrics,
 * mapping each displayed column through _column_index to that metric's position in the set
 * definition before delegating to the superclass. The constructor drops metrics the definition
 * lacks, keeps any titles aligned with the remaining columns, then builds the mapping. A null
 * metrics array shows every definition in its own order. Optional titles and footers replace the
 * superclass ones and are indexed by displayed column.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

public class CustomMetricSetTabularModel extends SimpleMetricSetTabularModel
{

	public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics)
	{
		this(set_def, set, metrics, null);
	}
	
	public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics,
		String[] titles)
	{
		super(set_def, set);
		if (metrics != null)
		{
			// pruneMetrics returns the very same array when nothing is missing, so the identity
			// test below shows whether any column was dropped.
			MetricDefinition[] kept = CustomMetricSetTabularModel.pruneMetrics(metrics, set_def);
			// A pruned metric drops its title too, so titles stay indexed by displayed column.
			if (titles != null && kept != metrics)
			{
				java.util.List<String> kept_titles = new java.util.ArrayList<String>();
				// With metrics [A, B, C], titles [tA, tB, tC] and B absent, the titles become [tA,
				// tC]. A title array shorter than metrics yields fewer titles than columns.
				for (int i = 0; i < metrics.length && i < titles.length; i++)
					if (set_def.findDefinitionIndex(metrics[i]) >= 0) kept_titles.add(titles[i]);
				titles = kept_titles.toArray(new String[kept_titles.size()]);
			}
			metrics = kept;
		}
		init_metrics(metrics, set_def);
		_titles = titles;
	}

	public static MetricDefinition[] pruneMetrics(MetricDefinition[] metrics, MetricSetDefinition set_def)
	{
		// Prune metrics that are not in the set definition out of the input array.
		int missing = 0;
		// Two passes, counting then copying, size the result exactly while keeping input order.
		// With 5 metrics and 2 missing, a 3-element array is returned.
		for (MetricDefinition def: metrics) if (set_def.findDefinitionIndex(def) == -1) ++missing;
		if (missing == 0) return metrics;
		
		MetricDefinition[] valid_defs = new MetricDefinition[metrics.length - missing];
		for (int index = 0, i = 0; i < metrics.length; i++)
		{
			if (set_def.findDefinitionIndex(metrics[i]) >= 0) valid_defs[index++] = metrics[i];
		}
		return valid_defs;
	}

	private void init_metrics(MetricDefinition[] metrics, MetricSetDefinition set_def)
	{
		if (metrics == null)
		{
			// With no metric list, the mapping is the identity, so column i shows definition i.
			_column_index = new int[set_def.getNumberDefinitions()];
			for (int i = 0; i < _column_index.length; i++) _column_index[i] = i;
		}
		else
		{
			_column_index = new int[metrics.length];
			for (int i = 0; i < _column_index.length; i++)
			{
				_column_index[i] = _set_def.findDefinitionIndex(metrics[i]);
				// An unresolved metric is logged and its entry stays -1.
				if (_column_index[i] == -1) Debug.log.out("CustomMetricSetTabularModel.CustomMetricSetTabularModel()"
					+ " - Unable to resolve definition: " + metrics[i].getName());
			}
		}
	}
	
	@Override
	public MetricDefinition getMetricDefinition(int column)
	{
		// Every column accessor below turns the displayed column into the definition index before
		// calling the superclass.
		return _set_def.getDefinition(_column_index[column]);
	}
	
	@Override
	public int getNumberColumns()
	{
		return _column_index.length;
	}
	
	@Override
	public boolean isColumnNumeric(int column)
	{
		return super.isColumnNumeric(_column_index[column]);
	}
	
	@Override
	public String getColumnTitle(int column, MetricRenderingContext context)
	{
		// Custom titles go through the default string rendering, so CSV quoting or HTML escaping
		// from the context still applies.
		if (_titles == null)
			return super.getColumnTitle(_column_index[column], context);
		else
			return MetricRenderer.DEFAULT.renderDefaultString(_titles[column], context);
	}
	
	@Override
	public String getColumnDescription(int column, MetricRenderingContext context)
	{
		if (context instanceof ReportContext)
			context = new ReportContext((ReportContext) context, false);
		return super.getColumnDescription(_column_index[column], context);
	}
	
	@Override
	public String getValue(int row, int column, MetricRenderingContext context)
	{
		return super.getValue(row, _column_index[column], context);
	}
	
	@Override
	public String getValue(ISample sample, int column, MetricRenderingContext context)
	{
		return super.getValue(sample, _column_index[column], context);
	}
	
	//---------------------------------------------------------------------------
	// Footers
	//---------------------------------------------------------------------------
	public void setFooters(String[] footers)
	{
		// The array is kept as given, and footers are returned unrendered, unlike titles.
		_footers = footers;
	}
	
	@Override
	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		if (_footers == null)
			return super.getColumnFooter(_column_index[column], context);
		else
			return _footers[column];
	}
	
	//---------------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------------
	private int[] _column_index;
	/**
	 * When null, titles come from the superclass for the mapped definition.
	 */
	private String[] _titles;
	private String[] _footers;
}
