/*
 * Builds a statistics view for one load-test result: a title label and a refresh/export toolbar on
 * top, a TestItemChooser below them, and a MetricSetTable filling the centre. setTestResults
 * stores the result in _result, passes it to the chooser and shows its test-summary metric set.
 * Each chooser callback then looks up the chosen definition's set in that same result and puts it
 * in the table. Export writes whatever set the table shows to a file the user picks, choosing a
 * column model from the definition's type. The callbacks read _result without a null check, so
 * setTestResults must come before any chooser selection.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.novocode.naf.swt.custom.FramedComposite;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.Workbench;

public class TestStatsPanel
    extends Composite
    implements TestItemChooserListener, SelectionListener {

    /**
     * Uses a border layout: the top panel (toolbar row plus chooser) goes north and the framed
     * table goes centre. The toolbar row is a two-column grid where the title grabs the spare
     * width.
     */
    public TestStatsPanel(Composite parent) {
        super(parent, SWT.NONE);

        setLayout(new BorderLayout());

        Composite top_panel = new Composite(this, SWT.NONE);
        top_panel.setLayoutData(BorderLayout.NORTH);
        top_panel.setLayout(new BorderLayout());

        Composite tool_tbl = new Composite(top_panel, SWT.NONE);
        tool_tbl.setLayoutData(BorderLayout.NORTH);
        GridLayout grid_layout = new GridLayout(2, false);
        grid_layout.marginBottom = 0;
        grid_layout.marginTop = 0;
        grid_layout.marginLeft = 3;
        grid_layout.marginRight = 0;
        grid_layout.marginHeight = 0;
        grid_layout.marginWidth = 0;
        tool_tbl.setLayout(grid_layout);

        _title_label = new Label(tool_tbl, SWT.NONE);
        _title_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        ToolBar tb = new ToolBar(tool_tbl, SWT.FLAT | SWT.HORIZONTAL);
        tb.setLayoutData(new GridData(SWT.HORIZONTAL, SWT.FILL, false, false));
        _refresh_button = new ToolItem(tb, SWT.PUSH);
        _refresh_button.setImage(WPImageCache.getInstance().getImage("refresh.gif"));
        _refresh_button.setToolTipText(TextFactory.getText("TestStatsPanel.tooltip.refresh"));
        // Both tool items report to this panel; widgetSelected tells them apart by event source.
        _refresh_button.addSelectionListener(this);
        _export_button = new ToolItem(tb, SWT.PUSH);
        _export_button.setImage(WPImageCache.getInstance().getImage("export.gif"));
        _export_button.setToolTipText(TextFactory.getText("TestStatsPanel.tooltip.export"));
        _export_button.addSelectionListener(this);

        _chooser = new TestItemChooser(top_panel, SWT.HORIZONTAL);
        _chooser.setLayoutData(BorderLayout.SOUTH);
        _chooser.addTestStatsChooserListener(this);

        // Measures the font to size the table's narrow columns: an average character width of 7 px
        // gives (int)(7 * 1.2) = 8 px. The GC holds a native resource, so it is disposed straight
        // after use.
        GC gc = new GC(this);
        gc.setFont(getFont());
        int small_column_width = (int)(gc.getFontMetrics().getAverageCharWidth() * 1.2);
        gc.dispose();

        Composite table_panel = new FramedComposite(this, SWT.SHADOW_ETCHED_IN);
        table_panel.setLayoutData(BorderLayout.CENTER);
        table_panel.setLayout(new FillLayout());

        _metrics_table = new MetricSetTable(table_panel, small_column_width);

        _title_label.forceFocus();
    }

    public void setTestResults(LoadtestResult result) {
        // The identity check skips rebuilding the title, chooser and table when the same result
        // object is passed again; clearSelection nulls _result so that a later call with that
        // object is not skipped.
        if (_result == result) {
            return;
        }

        _result = result;
        // The result's name and definition are read here, so result must be non-null.
        _title_label.setText(TextFactory.getText("TestStatsPanel.label.title") + " " + result.getName());
        _chooser.setTestStats(result);
        TestSummaryMetricDefinition relevant_definition = result.getDefinition().getTestSummaryDefinition();
        _metrics_table.setMetricSet(relevant_definition, result.getMetricSetMap().getSet(relevant_definition.getSetId()));
    }

    /**
     * Writes the set now shown in the table, not necessarily the summary. It does nothing until a
     * result is set, and nothing happens if the user cancels the dialog, because open() then
     * returns null.
     */
    private void exportStats() {
        if (_result == null) {
            return;
        }
        FileDialog dialog = new FileDialog(Workbench.getInstance().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
        dialog.setText(TextFactory.getText("TestStatsPanel.dialog.title"));
        dialog.setFileName("export.csv");
        String filename = dialog.open();
        if (filename != null) {
            try {
                File f = new File(filename);
                MetricSetDefinition definition = _metrics_table.getSetDefinition();
                IMetricSet metric_set = _result.getMetricSetMap().getSet(definition.getSetId());
                MetricSetTabularModel model;
                // Picks the column layout per definition type. Server and page sets export every
                // column through SimpleMetricSetTabularModel, and the other types export a fixed
                // list of predefined metrics.
                if (definition instanceof TestSummaryMetricDefinition) {
                    // Whether the summary holds the average page duration metric decides which
                    // predefined summary column list fits it.
                    if (definition.findDefinitionIndex(
                            PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0) { // 3.4+ results
                        model =
                            new CustomMetricSetTabularModel(
                                definition,
                                metric_set,
                                PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
                    } else { // older version results
                        model =
                            new CustomMetricSetTabularModel(
                                definition,
                                metric_set,
                                PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
                    }
                } else if (definition instanceof ServerMetricDefinition) {
                    model = new SimpleMetricSetTabularModel(definition, metric_set);
                } else if (definition instanceof EngineMetricSetDefinition) {
                    model =
                        new CustomMetricSetTabularModel(
                            definition,
                            metric_set,
                            PredefinedMetricDefinition.BASE_ENGINE_METRICS);
                } else if (definition instanceof ProfileEntryMetricSetDefinition) {
                    model =
                        new CustomMetricSetTabularModel(
                            definition,
                            metric_set,
                            PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
                } else if (definition instanceof PageMetricSetDefinition) {
                    model = new SimpleMetricSetTabularModel(definition, metric_set);
                } else { // default to transactions
                    model =
                        new CustomMetricSetTabularModel(
                            definition,
                            metric_set,
                            PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
                }
                // Only an IOException is caught and shown in a dialog after logging; other
                // exceptions from building the model or exporting propagate to the caller.
                new MetricSetExporter(model).export(f);
            } catch (IOException e) {
                Debug.log.out("TestStatsPanel.exportStats()", e);
                MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                box.setText(TextFactory.getText("TestStatsPanel.dialog.title"));
                box.setMessage(e.toString());
                box.open();
            }
        }
    }

    /**
     * Re-reads the summary definition from the current result rather than caching it, so it always
     * matches the result given to setTestResults.
     */
    public void summarySelected() {
        _export_button.setEnabled(true);
        TestSummaryMetricDefinition relevant_definition = _result.getDefinition().getTestSummaryDefinition();
        _metrics_table.setMetricSet(relevant_definition, _result.getMetricSetMap().getSet(relevant_definition.getSetId()));
    }

    public void profileEntrySelected(ProfileEntryMetricSetDefinition definition) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(definition, _result.getMetricSetMap().getSet(definition.getSetId()));
    }

    public void pageSelected(PageMetricSetDefinition definition) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(definition, _result.getMetricSetMap().getSet(definition.getSetId()));
    }

    public void transactionSelected(TransactionMetricSetDefinition definition) {
        // A transaction set with zero number definitions leaves the table with no columns, so
        // export is turned off for it; every other selection turns export back on.
        if (definition.getNumberDefinitions() > 0) {
            _export_button.setEnabled(true);
        } else { // nothing to export without columns
            _export_button.setEnabled(false);
        }
        _metrics_table.setMetricSet(definition, _result.getMetricSetMap().getSet(definition.getSetId()));
    }

    public void serverSelected(ServerMetricDefinition definition) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(definition, _result.getMetricSetMap().getSet(definition.getSetId()));
    }

    public void engineSelected(EngineMetricSetDefinition definition) {
        _export_button.setEnabled(true);
        _metrics_table.setMetricSet(definition, _result.getMetricSetMap().getSet(definition.getSetId()));
    }

    /**
     * Has the table re-read its current set, then scroll to its bottom.
     */
    private void updateStats() {
        _metrics_table.update();
        _metrics_table.scrollToBottom();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == _export_button) {
            exportStats();
        } else if (e.getSource() == _refresh_button) {
            updateStats();
        }
    }

    /**
     * Resets this panel, the chooser and the table together. Because _result becomes null, export
     * returns early and the next setTestResults call rebuilds even for the previous result object.
     */
    public void clearSelection() {
        _result = null;
        _chooser.clearSelection();
        _metrics_table.clearSelection();
    }

    private Label _title_label;
    private TestItemChooser _chooser;
    private MetricSetTable _metrics_table;
    public int _selected_page_index;
    /**
     * Result currently shown; it is shared by the export path and every chooser callback.
     */
    private LoadtestResult _result;
    private ToolItem _export_button;
    private ToolItem _refresh_button;
}
