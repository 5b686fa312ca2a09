package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataProvider;

/**
 * Column i shows metric_def[i] read from set[i]. Rows follow the primary set, and other sets are
 * joined to it by matching ELAPSED_TIME values.
 */
public class CustomMultipleMetricSetTabularModel implements TabularDataProvider {
    /**
     * The number of values in the following parallel arrays must match.
     */
    public CustomMultipleMetricSetTabularModel(
                MetricSetDefinition[] set_def,  //_set_def
                IMetricSet[] set,   //_set
                MetricDefinition[] metric_def, //_metric_def
                String[] column_title,
                String[] column_description,
                MetricSetDefinition primary_set ) {

        // The parallel arrays are kept by reference and are all indexed by display column.
        _set_def = set_def;
        _set = set;
        _metric_def = metric_def;
        _column_title = column_title;
        _column_description = column_description;

        // Prepare a parallel array containing the index to the requested column
        // within the specified definition.
        _column = new int[set_def.length];
        for( int i = 0; i < _column.length; ++i ) {
            // A metric missing from its definition leaves -1 here without any check.
            _column[i] = set_def[i].findDefinitionIndex( metric_def[i] );
        }

        // Determine the primary set.
        _lookup_set = -1;
        for( int i = 0; i < _set_def.length; ++i ) {
            // The first entry equal to primary_set becomes the lookup source. Any later equal
            // entries are also read directly in the loop below.
            if( _set_def[i].equals( primary_set ) ) {
                _lookup_set = i;
                break;
            }
        }

        if( _lookup_set == -1 ) {
            String message = "Cannot locate primary set definition '" + primary_set.getName() + "' in list of set definitions.";
            Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " + message);  // Debug        
            throw new IllegalArgumentException( message );
        }

        // Prepare for when dealing with the definition arrays.
        _lookup_metric_index = _set_def[_lookup_set].findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );
        
        // Prepare a parallel array containing the column index of the primary set's elapsed time
        // within each of the definitions (used in a key search through multiple samples prior to
        // returning the requested value).
        _lookup_column = new int[_set_def.length];
        // Every non-primary set must contain ELAPSED_TIME, otherwise construction fails. A value
        // of -1 marks columns that are read directly by row.
        for( int i = 0; i < _set_def.length; ++i ) {
            if( _set_def[i].equals( primary_set ) ) {
                _lookup_column[i] = -1; // No need to perform a search.
            } else {
                _lookup_column[i] = _set_def[i].findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );

                if( _lookup_column[i] == -1 ) {
                    String message = "Cannot locate lookup column in set '" + _set_def[i].getName() + "' -- it does not contain the ELAPSED_TIME metric.";
                    Debug.log.out("CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " + message);  // Debug        
                    throw new IllegalArgumentException( message );
                }
            }
        }
    }

    public MetricDefinition getMetricDefinition(int column) {
        return _metric_def[column];
    }
    
    public int getNumberColumns() {
        return _set_def.length;
    }

    /**
     * The row count comes from the primary set alone.
     */
    public int getNumberRows() {
        // Assume that all sets contain the same number of rows.
        return _set[_lookup_set].getNumberSamples();
    }

    public boolean isColumnNumeric(int column) {
        // This TabularDataProvider may contain columns from multiple set defintions.
        // Therefore, defer the determination of "numeric" back to the definition
        // specified by the column.
        return _metric_def[column].isNumeric();
    }

    public String getColumnTitle(int column, MetricRenderingContext context) {
        return _column_title[column];
    }

    public String getColumnDescription(int column, MetricRenderingContext context) {
        return _column_description[column];
    }

    private ISample findSample(int column, int row) {
        ISample sample;

        if( _lookup_column[column] == -1 ) {
            // This is the primary set. Therefore, there's no need to perform a lookup.
            sample = _set[column].getSample(row);
        } else {
            // Find the appropriate sample containing the associated data elapsed time.
            ISample key_sample = _set[_lookup_set].getSample(row);
            // A secondary column uses the sample whose ELAPSED_TIME equals that of the primary
            // row. For example, if primary row 3 has elapsed time 30000, the secondary sample at
            // 30000 is used.
            sample = _set[column].findSample( _lookup_column[column], key_sample.getMetric( _lookup_metric_index ) );
        }

        return sample;
    }

    public String getValue(ISample sample, int column, MetricRenderingContext context) {
        return internalGetValue(sample, column, null, context);
    }

    /**
     * A null renderer falls back to the column metric's own renderer.
     */
    public String getValue(int row, int column, MetricRenderer renderer, MetricRenderingContext context) {
        return internalGetValue(findSample(column, row), column, renderer, context);
    }

    @Override
    public String getValue(int row, int column, MetricRenderingContext context) {
        return internalGetValue(findSample(column, row), column, _metric_def[column].getRenderer(), context);
    }

    private String internalGetValue(ISample sample, int column, MetricRenderer renderer, MetricRenderingContext context) {
        // A sample that cannot be found renders as an empty cell.
        if (sample == null) {
            return "";
        }

        if (renderer == null) {
            renderer = _metric_def[column].getRenderer();
        }

        // The value is read at the metric's index within its own set definition, not at the
        // display column.
        return renderer.render(sample.getMetric(_column[column]), context);
    }

    public static CustomMultipleMetricSetTabularModel createModelWithUsersAndTime(
                MetricSetDefinition primary_def,
                MetricSetDefinition secondary_def,
                MetricDefinition[] secondary_metrics,
                MetricSetMap sets) {

        // secondary_metrics must not be null. Unsupported metrics are dropped before any column is
        // counted.
        MetricDefinition[] valid_defs = CustomMetricSetTabularModel.pruneMetrics(secondary_metrics, secondary_def);
        
        // Two leading columns (elapsed time and total users from the primary set) come first, then
        // one column per remaining secondary metric. For example, 4 secondary metrics with 1
        // unsupported give 5 columns.
        int num_items = valid_defs.length + 2;
        MetricSetDefinition[] set_def = new MetricSetDefinition[num_items];
        IMetricSet[] set = new IMetricSet[num_items];
        MetricDefinition[] metric_def = new MetricDefinition[num_items];
        String[] title = new String[num_items];
        String[] description = new String[num_items];

        set_def[0] = primary_def;
        set_def[1] = primary_def;
        set[0] = sets.getSet(primary_def.getSetId());
        set[1] = sets.getSet(primary_def.getSetId());
        metric_def[0] = PredefinedMetricDefinition.ELAPSED_TIME;    // Metrics available within the primary set.
        metric_def[1] = PredefinedMetricDefinition.TOTAL_USERS;     // Metrics available within the primary set.

        for (int i = 0; i < valid_defs.length; ++i) {
            set_def[i + 2] = secondary_def;
            set[i + 2] = sets.getSet(secondary_def.getSetId());
            metric_def[i + 2] = valid_defs[i];
        }

        // Titles and descriptions come from each metric definition.
        for (int i = 0; i < metric_def.length; ++i) {
            title[i] = metric_def[i].getName();
            description[i] = metric_def[i].getDescription();
        }

        return new CustomMultipleMetricSetTabularModel(set_def, set, metric_def, title, description, primary_def);
    }
    private MetricSetDefinition[] _set_def;
    private IMetricSet[] _set;
    private MetricDefinition[] _metric_def;
    private String[] _column_title;
    private String[] _column_description;
    private int[] _column;
    // These variables collaborate to provide a secondary indirect lookup operation for
    // each value in the parallel set, column, and metric _def arrays.
    // If _lookup_column is equal to -1 then no lookup is required, access the provided set
    // and column and return a standard sample from the specified row. Otherwise, locate
    // the ELAPSED_TIME value for the specified row in the set specified by _lookup_set,
    // look up that value in the set specified by the current column, and return
    // the found sample.
    private int[] _lookup_column;
    private int _lookup_set;
    private int _lookup_metric_index;

    /**
     * This model never supplies footers.
     */
    public String getColumnFooter(int column, MetricRenderingContext context) {
        return null;
    }
}
