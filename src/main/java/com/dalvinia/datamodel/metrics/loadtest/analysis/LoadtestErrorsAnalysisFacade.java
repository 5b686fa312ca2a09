/*
 * Turns load test error models into a metric set for error reports, one sample per error. Each
 * sample holds the ErrorModel itself in a time column rendered by ErrorTimeRepeatRenderer, its
 * description, and, when titles are shown, a third column linking to the matching transaction
 * analysis or holding the error title. The first constructor uses the facade's existing errors;
 * the second re-summarizes them through a filter. Both getSetDefintion and initializeSetData read
 * _show_titles, so it must be set before the set is built.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.TextOrReportSectionLinkRenderer;
import com.dalvinia.report.failures.ErrorFilter;
import com.dalvinia.report.failures.ErrorModel;
import com.dalvinia.report.failures.ErrorModeler;
import com.dalvinia.report.failures.ErrorSummarizer;

import java.util.List;

public class LoadtestErrorsAnalysisFacade extends MetricSetAnalysisFacade {

    /**
     * Leaves _show_titles at its initial true, so this set always has the transaction column.
     */
    public LoadtestErrorsAnalysisFacade(LoadtestAnalysisFacade loadtest) {
        _loadtest = loadtest;
        initializeSetData(loadtest.getErrors());
    }

    public LoadtestErrorsAnalysisFacade(LoadtestAnalysisFacade loadtest, ErrorFilter filter, boolean show_titles) {
        _loadtest = loadtest;
        // Assigned before initializeSetData because the column count and third metric depend on
        // it; the summarizer gets the same flag.
        _show_titles = show_titles;
        ErrorSummarizer summarizer = ErrorModeler.getDefaultErrorSummarizer(loadtest.getResult());
        summarizer.setUseTitle(show_titles);
        initializeSetData(loadtest.analyzeErrors(summarizer, filter));
    }

    private void initializeSetData(List<ErrorModel> error_models) {
        MetricSetDefinition set_def = getSetDefintion();
        // Sizing each sample from the definition leaves index 2 available only when the
        // transaction column exists.
        int num_defs = set_def.getNumberDefinitions();
        IMetricSet set = new MetricSet(set_def);

        for (ErrorModel error : error_models) {
            ISample sample = new Sample(num_defs);
            sample.setMetric(0, error);
            sample.setMetric(1, error.getDescription());

            if (_show_titles) {
                TransactionAnalysisFacade txn_analysis = null;
                // A non-PlaybackError, a negative metric set id, or no matching transaction
                // analysis all leave the plain title in the column.
                if (error.getError() instanceof PlaybackError) {
                    if (((PlaybackError) error.getError()).getMetricSetId() >= 0) {
                        txn_analysis = _loadtest.findTransactionAnalysisFor(((PlaybackError) error.getError()).getMetricSetId());
                    }
                }
                if (txn_analysis == null) {
                    sample.setMetric(2, error.getTitle());
                } else {
                    sample.setMetric(2, new ReportSectionLinkMetric(txn_analysis, txn_analysis.getName()));
                }
            }
            set.addSample(sample);
        }
        setData(set_def, set);
    }

    /**
     * Builds a new definition on each call, with columns in the fixed order time, description,
     * then transaction.
     */
    public MetricSetDefinition getSetDefintion() {
        MetricSetDefinition set_def = new MetricSetDefinition(0);
        set_def.addDefinition(getTimeDefinition());
        set_def.addDefinition(getDescriptionDefinition());
        if (_show_titles) {
            set_def.addDefinition(getTransactionDefinition());
        }
        return set_def;
    }

    private static MetricDefinition getTimeDefinition() {
        return new CustomMetricDefinition("time", PredefinedMetricDefinition.ELAPSED_TIME.getName(), PredefinedMetricDefinition.ELAPSED_TIME.getDescription(), null, false, ErrorTimeRepeatRenderer.INSTANCE);
    }

    private static MetricDefinition getDescriptionDefinition() {
        return new CustomMetricDefinition("description", TextFactory.getText("Description"), TextFactory.getText("ErrorSection.description"), null, false, MetricRenderer.DEFAULT);
    }

    private static MetricDefinition getTransactionDefinition() {
        return new CustomMetricDefinition("transaction", TextFactory.getText("Page_or_Transaction"), TextFactory.getText("ErrorSection.source"), null, false, TextOrReportSectionLinkRenderer.INSTANCE);
    }

    /**
     * Computed once at class load and lists all three column names, including the transaction
     * column that an instance with titles hidden omits.
     */
    public static final String[] EXPORT_NAMES = new String[]{
            getTimeDefinition().getName(),
            getDescriptionDefinition().getName(),
            getTransactionDefinition().getName()
    };

    private LoadtestAnalysisFacade _loadtest;
    private boolean _show_titles = true;
}
