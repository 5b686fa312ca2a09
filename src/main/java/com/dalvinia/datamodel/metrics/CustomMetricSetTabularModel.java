package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

/**
 * Each displayed column maps through _column_index to a column of the underlying set definition.
 */
public class CustomMetricSetTabularModel extends SimpleMetricSetTabularModel {

    public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics) {
        this(set_def, set, metrics, null);
    }

    public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics, String[] titles) {
        super(set_def, set);

        if (metrics != null) {
            // Pruning drops metrics the definition lacks. A null array means every definition is
            // shown in its own order.
            MetricDefinition[] kept = pruneMetrics(metrics, set_def);
            if (titles != null && kept != metrics) {
                titles = pruneTitles(titles, metrics, set_def);
            }
            metrics = kept;
        }

        init_metrics(metrics, set_def);

        // When given, titles match the metrics passed in and are pruned with them, so they are
        // indexed by displayed column.
        _titles = titles;
    }

    /**
     * Return a version of the metrics array that is original (ie. no metrics are removed) or one has been pruned
     * to match those supported by the passed set definition.
     */
    public static MetricDefinition[] pruneMetrics(MetricDefinition[] metrics, MetricSetDefinition set_def) {
        // Count the unsupported definitions.
        int missing = 0;
        // metrics must not be null. Returns the same array when nothing is unsupported. Otherwise
        // it returns a new array in the original order, e.g. 5 metrics with 2 unsupported give 3.
        for (MetricDefinition def : metrics) {
            if (set_def.findDefinitionIndex(def) == -1) {
                ++missing;
            }
        }

        if (missing == 0) {
            // All definitions are valid.  Therefore, return the supplied metrics array.
            return metrics;
        }

        // Create a replacement metrics array pruned of any invalid definitions.
        MetricDefinition[] valid_defs = new MetricDefinition[metrics.length - missing];
        int index = 0;
        for (MetricDefinition def : metrics) {
            if (set_def.findDefinitionIndex(def) >= 0) {
                valid_defs[index] = def;
                ++index;
            }
        }

        return valid_defs;
    }

    private static String[] pruneTitles(String[] titles, MetricDefinition[] metrics, MetricSetDefinition set_def) {
        List<String> kept = new ArrayList<String>();
        for (int i = 0; i < metrics.length && i < titles.length; ++i) {
            if (set_def.findDefinitionIndex(metrics[i]) >= 0) {
                kept.add(titles[i]);
            }
        }
        return kept.toArray(new String[kept.size()]);
    }

    private void init_metrics(MetricDefinition[] metrics, MetricSetDefinition set_def) {
        if (metrics == null) {
            // Assume that the default index is a good enough column index to find the data.
            _column_index = new int[set_def.getNumberDefinitions()];
            for (int i = 0; i < _column_index.length; ++i) {
                _column_index[i] = i;   // WARNING: Assumption.
            }
        } else {
            _column_index = new int[metrics.length];
            for (int i = 0; i < _column_index.length; ++i) {
                // This uses the definition stored by the superclass constructor rather than the
                // parameter. A -1 result is only logged.
                _column_index[i] = _set_def.findDefinitionIndex(metrics[i]);
                if (_column_index[i] == -1) {
                    Debug.log.out("CustomMetricSetTabularModel.CustomMetricSetTabularModel() - Unable to resolve definition: " + metrics[i].getName());
                }                
            }
        }
    }

    @Override
    public MetricDefinition getMetricDefinition(int column) {
        return _set_def.getDefinition(_column_index[column]);
    }

    @Override
    public int getNumberColumns() {
        return _column_index.length;
    }

    @Override
    public boolean isColumnNumeric(int column) {
        return super.isColumnNumeric(_column_index[column]);
    }

    @Override
    public String getColumnTitle(int column, MetricRenderingContext context) {
        if (_titles == null) {
            return super.getColumnTitle(_column_index[column], context);
        } else {
           // Custom titles skip the superclass title and are rendered with the default renderer.
           return MetricRenderer.DEFAULT.renderDefaultString(_titles[column], context);
        }
    }

    @Override
    public String getColumnDescription(int column, MetricRenderingContext context) {
        if (context instanceof ReportContext) {
            // Render descriptions with a derived copy of the report context.
            context = new ReportContext((ReportContext)context, false);
        }

        return super.getColumnDescription(_column_index[column], context);
    }

    @Override
    public String getValue(int row, int column, MetricRenderingContext context) {
        return super.getValue(row, _column_index[column], context);
    }

    @Override
    public String getValue(ISample sample, int column, MetricRenderingContext context) {
        return super.getValue(sample, _column_index[column], context);
    }

    /**
     * The footers array is kept by reference and indexed by displayed column.
     */
    public void setFooters(String[] footers) {
        _footers = footers;
    }

    @Override
    public String getColumnFooter(int column, MetricRenderingContext context) {
        if (_footers == null) {
            return super.getColumnFooter(_column_index[column], context);
        }

        // Otherwise, it has been set manually
        return _footers[column];
    }
    
    private int[] _column_index;
    
    private String[] _titles;
    /**
     * A text String associated with each column footer.
     */
    private String[] _footers;
}
