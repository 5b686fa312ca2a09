/*
 * Builds a table whose columns may each come from a different metric set, aligned row by row with
 * one primary set. Column i is described by the parallel arrays _set_def, _set and _metric_def.
 * Rows are the primary set's samples. A column from another set finds its sample through the
 * primary row's elapsed-time value. createModelWithUsersAndTime assembles a layout of elapsed time
 * and total users followed by the requested metrics.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataProvider;

public class CustomMultipleMetricSetTabularModel
	implements TabularDataProvider
{
	private MetricSetDefinition[] _set_def;
    private MetricSet _set[];
	private MetricDefinition[] _metric_def;
	private String[] _column_title;
	private String[] _column_description;
	/**
	 * _column[i] is the index of metric i inside its own set definition, used when reading a value
	 * from a sample.
	 */
	private int[] _column;
	/**
	 * The entry is -1 for columns from the primary set, which are read by row number. Otherwise it
	 * is the ELAPSED_TIME index in that column's set.
	 */
	private int[] _lookup_column;
	private int _lookup_set;
	private int _lookup_metric_index;

	public CustomMultipleMetricSetTabularModel(
		MetricSetDefinition[] setdef,
		MetricSet[] samples,
		MetricDefinition[] metrics,
		String[] column_titles,
		String column_descriptions[],
		MetricSetDefinition primary_sample_set)
	{
		_set_def = setdef;
		_set = samples;
		_metric_def = metrics;
		_column_title = column_titles;
		_column_description = column_descriptions;
		// metrics needs at least setdef.length entries, because each column pairs setdef[i] with
		// metrics[i].
		_column = new int[setdef.length ];
		for (int i = 0 ; i < _column.length ; i++)
			_column[i] = setdef[i].findDefinitionIndex(metrics[i]);

		// Find which column is from the "primary" set
		_lookup_set = -1;
		// Uses the first definition equal to the primary one. If none matches, construction fails
		// with IllegalArgumentException.
		for (int i = 0 ; i < _set_def.length ; i++)
		{
			if (_set_def[i].equals(primary_sample_set))
			{
				_lookup_set = i;
				break;
			}
		}
		if (_lookup_set == -1)
		{
			String msg = "Cannot locate primary set definition '" + primary_sample_set.getName() +
				"' in list of set definitions.";
			Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " +
			msg);
			throw new IllegalArgumentException(msg);
		}

		// Now, we need to determine, for each column, which column we should use to
		// lookup the correct Sample from each set.  Each sample is looked up by the
		// ElapsedTime metric in its set.
		_lookup_metric_index = _set_def[_lookup_set].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_lookup_column = new int[_set_def.length];
		for (int i = 0 ; i < _set_def.length ; i++)
		{
			// Every column whose set equals the primary, not just the first one, reads its row
			// directly.
			if (_set_def[i].equals(primary_sample_set))
			{
				_lookup_column[i] = -1;
			}
			else
			{
				_lookup_column[i] = _set_def[i].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				if (_lookup_column[i] == -1)
				{
					String msg = "Cannot locate lookup column in set '" + _set_def[i].getName() +
						"' -- it does not contain the ELAPSED_TIME metric.";
					Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " + msg);
					throw new IllegalArgumentException(msg);
				}
			}

		}
	}

	public MetricDefinition getMetricDefinition(int column)
	{
		return _metric_def[column];
	}

	public int getNumberColumns()
	{
		return _set_def.length;
	}

	public int getNumberRows()
	{
		// _set[_lookup_set] is the primary set definition -- all "rows" are based
		// on samples from this set.
		return _set[_lookup_set].getNumberSamples();
	}

	public boolean isColumnNumeric(int column)
	{
		return _metric_def[column].isNumeric();
	}

	public String getColumnTitle(int column, MetricRenderingContext context)
	{
		return _column_title[column];
	}

    public String getColumnDescription(int column, MetricRenderingContext context)
	{
        return _column_description[column];
    }


	private Sample findSample(int column, int row)
	{
		Sample s;
		if (_lookup_column[column] == -1)
		{
			// Use the row number directly
			s = _set[column].getSample(row);
		}
		else
		{
			// Indirect lookup, based on the ElapsedTime associated with the "active"
			// rowset.
			Sample active = _set[_lookup_set].getSample(row);
			// For example, if primary row 7 has elapsed time 35000, this column takes the sample
			// its own set's findSample returns for 35000 in its elapsed-time column.
			s = _set[column].findSample(_lookup_column[column],
				active.getMetric(_lookup_metric_index));
		}
		return s;
	}

	public String getValue(Sample sample, int column, MetricRenderingContext context)
	{
		// Renders a caller-supplied sample directly, with no row lookup, using the column metric's
		// own renderer.
		return internalGetValue(sample, column, null, context);
	}

	public String getValue(int row, int column, MetricRenderer renderer, MetricRenderingContext context)
	{
		return internalGetValue(findSample(column, row), column, renderer, context);
	}
    
    public String getValue(int row, int column, MetricRenderingContext context)
	{
		return internalGetValue(findSample(column, row), column, _metric_def[column].getRenderer(), context);
	}

	private String internalGetValue(Sample s, int column, MetricRenderer renderer, MetricRenderingContext context)
	{
		// A column with no matching sample for a row renders as an empty string.
		if (s == null)
			return "";

		if (renderer == null)
			renderer = _metric_def[column].getRenderer();

		return renderer.render(s.getMetric(_column[column]), context);
	}

	public static CustomMultipleMetricSetTabularModel createModelWithUsersAndTime(
		MetricSetDefinition primary_def,
		MetricSetDefinition requested_def,
		MetricDefinition[] metrics,
		MetricSetMap map)
	{
		// Prune out any requested metrics that aren't in the defined definition list
		metrics = CustomMetricSetTabularModel.pruneMetrics(metrics, requested_def);

		// Create a list of things that constitutes the x-axis of our model: ElapsedTime
		// and TotalUsers
		int num_metrics = metrics.length + 2;
		// The table has two leading columns plus the pruned metrics. With 3 kept metrics there are
		// 5 columns: column 0 is elapsed time and column 1 is total users, both from the primary
		// set, and columns 2 to 4 come from the requested set.
		MetricSetDefinition[] setdef = new MetricSetDefinition[num_metrics];
		MetricSet[] samples = new MetricSet[num_metrics];
		MetricDefinition[] metric_def = new MetricDefinition[num_metrics];
		String[] titles = new String[num_metrics];
		String[] descs = new String[num_metrics];

		setdef[0] = primary_def;
		setdef[1] = primary_def;
		samples[0] = map.getSet(primary_def.getSetId());
		samples[1] = map.getSet(primary_def.getSetId());
		metric_def[0] = PredefinedMetricDefinition.ELAPSED_TIME;
		metric_def[1] = PredefinedMetricDefinition.TOTAL_USERS;

		for (int i=0; i < metrics.length ; i++)
		{
			// If requested_def equals primary_def, these columns are read by row number rather
			// than by elapsed time.
			setdef[i+2] = requested_def;
			samples[i+2] = map.getSet(requested_def.getSetId());
			metric_def[i+2] = metrics[i];
		}

		for (int i =0 ; i < metric_def.length ; i++)
		{
			// Titles and descriptions come straight from each metric definition's name and
			// description.
			titles[i] = metric_def[i].getName();
			descs[i] = metric_def[i].getDescription();
		}

		CustomMultipleMetricSetTabularModel retval =
			new CustomMultipleMetricSetTabularModel(setdef,
				samples,
				metric_def,
				titles,
				descs,
				primary_def);

		return retval;
	}

	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		return null;
	}
}
