package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataProvider;

/**
 * A tabular data provider for multiple metrics sets synchronized on the elapsed time of a primary set.
 * <P>
 * Metrics sets may have metrics aggregated on different x-values, so can't just extract
 * columns from the different sets.
 * <P>
 *
 */
public class CustomMultipleMetricSetTabularModel implements TabularDataProvider
{

	/**
	 * All array arguments are parallel, one entry per displayed column: set_def[i] and set[i] give
	 * the set for column i, and metric_def[i] gives its metric. Throws IllegalArgumentException
	 * when primary_set is not in set_def, or when a non-primary set lacks ELAPSED_TIME.
	 */
	public CustomMultipleMetricSetTabularModel(MetricSetDefinition[] set_def, IMetricSet[] set,
		MetricDefinition[] metric_def, String[] column_title, String[] column_description,
		MetricSetDefinition primary_set)
	{
		_set_def = set_def;
		_set = set;
		_metric_def = metric_def;
		_column_title = column_title;
		_column_description = column_description;
		_column = new int[set_def.length];
		// _column[i] is the index of column i's metric within that column's own set.
		for (int i = 0; i < _column.length; i++) _column[i] = set_def[i].findDefinitionIndex(metric_def[i]);
		
		// Determine the primary set: the set whose elapsed time determines which metrics to use.
		_lookup_set = -1;
		// The first column whose definition equals primary_set supplies the row count and the
		// elapsed-time key for every row.
		for (int i = 0; i < _set_def.length; i++)
			if (_set_def[i].equals(primary_set)) { _lookup_set = i; break; }
		if (_lookup_set == -1)
		{
			String message = "Cannot locate primary set definition '" + primary_set.getName()
				+ "' in list of set definitions.";
			Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " + message);
			throw new IllegalArgumentException(message);
		}
		
		// Get the metric index of the elapsed time in the primary metric set.
		_lookup_metric_index = _set_def[_lookup_set].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		
		// Get the metric index for the lookup value in all metric sets.
		_lookup_column = new int[_set_def.length];
		for (int i = 0; i < _set_def.length; i++)
		{
			// Every column whose definition equals the primary set, not just the first, is read
			// directly by row index.
			if (_set_def[i].equals(primary_set))
				_lookup_column[i] = -1; // primary set has the base measurements
			else
			{
				_lookup_column[i] = _set_def[i].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				if (_lookup_column[i] == -1)
				{
					String message = "Cannot locate lookup column in set '" + _set_def[i].getName()
						+ "' -- it does not contain the ELAPSED_TIME metric.";
					Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel()"
						+ " - " + message);
					throw new IllegalArgumentException(message);
				}
			}
		}
	}
	
	public MetricDefinition getMetricDefinition(int column)
	{
		return _metric_def[column];
	}
	
	@Override
	public int getNumberColumns()
	{
		return _set_def.length;
	}
	
	@Override
	public int getNumberRows()
	{
		// Rows follow the primary set only. Other sets may hold more or fewer samples; their extra
		// samples are never shown, and missing ones render as empty.
		return _set[_lookup_set].getNumberSamples();
	}
	
	@Override
	public boolean isColumnNumeric(int column)
	{
		return _metric_def[column].isNumeric();
	}
	
	@Override
	public String getColumnTitle(int column, MetricRenderingContext context)
	{
		return _column_title[column];
	}
	
	@Override
	public String getColumnDescription(int column, MetricRenderingContext context)
	{
		return _column_description[column];
	}
	
	@Override
	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		return null;
	}
	
	//---------------------------------------------------------------------------
	// Values
	//---------------------------------------------------------------------------
	private ISample findSample(int column, int row)
	{
		// Find the sample for this column and row. If no lookup column, the row index is used. Otherwise the
		//  set is searched for the sample that matches the lookup row's elapsed time. If there is no sample that
		//  matches, the result is null.
		ISample sample;
		// Non-primary columns are aligned by elapsed time rather than position. Example: if
		// primary row 3 has elapsed time T, the column shows the sample in its own set whose
		// ELAPSED_TIME column matches T.
		if (_lookup_column[column] == -1)
		{
			sample = _set[column].getSample(row);
		}
		else
		{
			ISample key_sample = _set[_lookup_set].getSample(row);
			sample = _set[column].findSample(_lookup_column[column], key_sample.getMetric(_lookup_metric_index));
		}
		return sample;
	}
	
	/**
	 * The sample is used as given with this column's metric index, so it must come from the set of
	 * this column.
	 */
	public String getValue(ISample sample, int column, MetricRenderingContext context)
	{
		return internalGetValue(sample, column, null, context);
	}
	
	public String getValue(int row, int column, MetricRenderer renderer, MetricRenderingContext context)
	{
		return internalGetValue(findSample(column, row), column, renderer, context);
	}
	
	@Override public String getValue(int row, int column, MetricRenderingContext context)
	{
		return internalGetValue(findSample(column, row), column, _metric_def[column].getRenderer(), context);
	}
	
	private String internalGetValue(ISample sample, int column, MetricRenderer renderer, MetricRenderingContext context)
	{
		// A row with no matching sample renders as an empty string, not renderNull(), whatever the
		// context.
		if (sample == null) return "";
		// A null renderer falls back to the renderer of the column's metric.
		if (renderer == null) renderer = _metric_def[column].getRenderer();
		return renderer.render(sample.getMetric(_column[column]), context);
	}
	
	//---------------------------------------------------------------------------
	// Helper to create a model of the form: Elapsed time, Total users, and given metrics.
	//---------------------------------------------------------------------------
	public static CustomMultipleMetricSetTabularModel createModelWithUsersAndTime(
		MetricSetDefinition primary_def, MetricSetDefinition secondary_def, MetricDefinition[] secondary_metrics,
		MetricSetMap sets)
	{
		// Builds the columns Elapsed time and Total users from the primary set, followed by the
		// secondary metrics that survive pruning. Example: 3 secondary metrics with 1 absent from
		// secondary_def give 2 + 2 = 4 columns. The secondary set must contain ELAPSED_TIME, or
		// the constructor throws.
		MetricDefinition[] valid_defs = CustomMetricSetTabularModel.pruneMetrics(secondary_metrics, secondary_def);
		final int num_items = valid_defs.length + 2;
		MetricSetDefinition[] set_def = new MetricSetDefinition[num_items];
		IMetricSet[] set = new IMetricSet[num_items];
		MetricDefinition[] metric_def = new MetricDefinition[num_items];
		String[] title = new String[num_items];
		String[] description = new String[num_items];
		set_def[0] = primary_def;
		set_def[1] = primary_def;
		set[0] = sets.getSet(primary_def.getSetId());
		set[1] = sets.getSet(primary_def.getSetId());
		metric_def[0] = PredefinedMetricDefinition.ELAPSED_TIME;
		metric_def[1] = PredefinedMetricDefinition.TOTAL_USERS;
		for (int i = 0; i < valid_defs.length; i++)
		{
			set_def[i + 2] = secondary_def;
			set[i + 2] = sets.getSet(secondary_def.getSetId());
			metric_def[i + 2] = valid_defs[i];
		}

		// Render the column titles.
		for (int i = 0; i < metric_def.length; i++)
		{
			// Titles and descriptions are taken unrendered from each metric definition.
			title[i] = metric_def[i].getName();
			description[i] = metric_def[i].getDescription();
		}
		
		return new CustomMultipleMetricSetTabularModel(set_def, set, metric_def, title, description, primary_def);
	}
	
	//---------------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------------
	private MetricSetDefinition[] _set_def;
	private IMetricSet[] _set;
	private MetricDefinition[] _metric_def;
	private String[] _column_title;
	private String[] _column_description;
	private int[] _column;
	private int[] _lookup_column;
	private int _lookup_set;
	private int _lookup_metric_index;
}
