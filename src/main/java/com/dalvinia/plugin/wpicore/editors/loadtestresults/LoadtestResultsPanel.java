package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineConnectivity;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncClockUpdater;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;

import java.util.NoSuchElementException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Panel showing the elapsed and estimated time, a status line, report and properties buttons, and
 * a grid of charts with one chart per metric selection. While a test runs it listens to
 * LoadtestController, and it re-enables the report button when the test finishes.
 */
public class LoadtestResultsPanel extends Composite implements SelectionListener, iProcessListener {

    public LoadtestResultsPanel(Composite parent, LoadtestResult result, boolean running) {
        super(parent, SWT.NONE);

        _result = result;

        // Any exception while reading saved settings falls back to the defaults. This includes a
        // malformed chart entry or a missing columns value, which throw out of
        // readInitialSettings. setDefaultSettings overwrites rows, columns and selections, even if
        // they were partly assigned before the failure.
        boolean panel_settings_read;
        PropertyMap map;
        try {
            map = _result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID);
            panel_settings_read = readInitialSettings(map);
        } catch (Exception e) {
            panel_settings_read = false;
        }

        if (!panel_settings_read) {
            setDefaultSettings();
        }

        // Three equal columns for the time, estimate and button panels. The chart area below spans
        // all three.
        setLayout(new GridLayout(3, true));

        Composite c;
        GridLayout layout;
        Label label;

        // create panel for showing test runtime
        c = new Composite(this, SWT.NULL);
        c.setLayout(new GridLayout(2, false));
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        label = new Label(c, SWT.NULL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        label.setText(TextFactory.getText("LoadtestResultsPanel.label.elapsed_time"));
        _elapsed = new Label(c, SWT.LEFT);
        _elapsed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // create panel to show estimated duration
        Label estimated_t;
        c = new Composite(this, SWT.NULL);
        c.setLayout(new GridLayout(2, false));
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        label = new Label(c, SWT.NULL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        label.setText(TextFactory.getText("LoadtestResultsPanel.label.estimated_time"));
        estimated_t = new Label(c, SWT.LEFT);
        estimated_t.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // create button panel
        c = new Composite(this, SWT.NULL);
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        layout = new GridLayout(4, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);

        // Create empty label so it can be updated with messages
        // that update the current status of the execution.
        _status_label = new Label(c, SWT.NULL);
        _status_label.setForeground(ColorCache.getColor(2));
        // A warning is shown only when the worst engine connectivity in the result is not NORMAL.
        EngineConnectivity connectivity = EngineConnectivity.getWorstConnectivityIn(result);
        if (connectivity != EngineConnectivity.NORMAL) {
            _status_label.setText(connectivity.getWarningMessage());
            _status_label.setToolTipText(connectivity.getWarningDescription());
        }
        // Intermittent errors keep the warning text but use the default foreground colour instead
        // of the cached one.
        if (connectivity == EngineConnectivity.INTERMITTENT_ERRORS) {
            _status_label.setForeground(null);
        }
        _status_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        ToolBar toolbar = new ToolBar(c, SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

        _report_button = new ToolItem(toolbar, SWT.FLAT);
        _report_button.setText(TextFactory.getText("Report..."));
        _report_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.report_button"));
        _report_button.addSelectionListener(this);

        toolbar = new ToolBar(c, SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

        _props_button = new ToolItem(toolbar, SWT.FLAT);
        _props_button.setImage(WPImageCache.getInstance().getImage("case_props.gif"));
        _props_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.props_button"));
        _props_button.addSelectionListener(this);

        // create the charts
        c = new Composite(this, SWT.NULL);
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 2));

        MaximizableGridLayout chart_layout = new MaximizableGridLayout(_rows, _columns);
        chart_layout.setSpacing(5, 5);
        c.setLayout(chart_layout);

        // One chart panel is created per selection, so _selections must already hold rows *
        // columns entries, or exactly one in the bandwidth-only case.
        _chart_panels = new SingleItemChartWithValuePanel[_selections.length];
        for (int i = 0; i < _chart_panels.length; i++) {
            _chart_panels[i] = new SingleItemChartWithValuePanel(c, _selections[i], chart_layout, _result);
        }

        // initialize the timer values
        _elapsed.setText(DateUtil.toDurationString(0, 1));
        TestDurationConfiguration conf = _result.getLoadProfile().getTestDurationConfiguration();
        // With no duration configuration the estimate reads "n/a". With a configuration but no
        // estimate, the system playback duration is read as minutes. For example, 30 minutes shows
        // as 1,800,000 ms formatted.
        if (conf == null) {
            estimated_t.setText("n/a");
        } else {
            Duration duration = conf.getEstimatedDuration(_result.getLoadProfile());
            if (duration == null) {
                duration = new Duration(SystemProperties.getInstance().getPlaybackDuration(), Duration.Unit.MINUTES);
            }
            estimated_t.setText(DateUtil.toDurationString(duration.toMilliSeconds(), 1));
        }

        // CHECKSTYLE:OFF
        if (running) {
            // Start the timer, +/- 1 second don't matter
            _running = true;
            _report_button.setEnabled(false);
            _report_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.report_button_disabled"));

            // The controller listener is added only for a running test. Removal on dispose happens
            // either way.
            LoadtestController.getInstance().addListener(this);

            _status_label.setText(TextFactory.getText("LoadtestResultsPanel.label.status"));

            // Refreshes the elapsed label from the result once every 1000 ms until shut down.
            _elapsedTimer = new AsyncClockUpdater(_result, _elapsed, 1000);
            _elapsedTimer.start();
        }
        // CHECKSTYLE:ON
        updateTestDuration();

        // Unregisters from the controller, stops the clock, and disposes the chart panels. It also
        // drops the result reference, so nothing may use _result after disposal.
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                LoadtestController.getInstance().removeListener(LoadtestResultsPanel.this);

                if (_elapsedTimer != null) {
                    _elapsedTimer.shutdown();
                    _elapsedTimer = null;
                }

                if (_chart_panels != null) {
                    for (SingleItemChartWithValuePanel panel : _chart_panels) {
                        panel.dispose();
                    }
                    _chart_panels = null;
                }

                _result = null;
            }
        });
    }

    private void setDefaultSettings() {
        // When only bandwidth metrics are collected, the layout is a single 1x1 chart of
        // BANDWIDTH_OUT, whatever the stored defaults say.
        if (_result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly()) {
            // only bandwidth metrics collected, show Bandwidth
            _rows = 1;
            _columns = 1;
            _selections = new MetricSelection[1];
            TestSummaryMetricDefinition def = _result.getDefinition().getTestSummaryDefinition();
            _selections[0] = new MetricSelection(def.getSetId(), def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT));
            return;
        }

        try {
            // getInt throws NumberFormatException when no default has been saved, which gives the
            // 2 x 3 layout.
            IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
            _rows = settings.getInt(SETTING_ROWS);
            _columns = settings.getInt(SETTING_COLS);
        } catch (NumberFormatException nfe) {
            _rows = 2;
            _columns = 3;
        }

        // CHECKSTYLE:OFF
        //  create the default chart selections
        _selections = new MetricSelection[_rows * _columns];

        TestSummaryMetricDefinition def = _result.getDefinition().getTestSummaryDefinition();
        for (int i = 0; i < _selections.length; i++) {
            // CHECKSTYLE:ON
            _selections[i] = new MetricSelection(def.getSetId(), def.findDefinitionIndex(DEFAULT_METRICS[Math.min(i, DEFAULT_METRICS.length - 1)]));
        }
    }

    /**
     * @return true if the initial settings were read; false if the settings
     * could not be read or were corrupt
     * @param map property map
     */
    @SuppressWarnings("synthetic-access")
    private boolean readInitialSettings(PropertyMap map) {
        // A null map or a missing rows entry means nothing was saved for this profile, so the
        // defaults are used.
        if (map == null) {
            return false;
        }

        try {
            _rows = map.getInt(SETTING_ROWS);
        } catch (NoSuchElementException nsee) {
            return false;
        }

        // A missing columns entry is not caught here. It propagates to the constructor, which also
        // falls back to the defaults.
        _columns = map.getInt(SETTING_COLS);

        // Keys chart0 .. chart(rows*columns-1) are read. For example, a 2 x 3 grid reads chart0
        // through chart5.
        _selections = new MetricSelection[_rows * _columns];

        // read in all of the metrics
        // CHECKSTYLE:OFF
        for (int i = 0, length = _selections.length; i < length; i++) {
            // CHECKSTYLE:ON
            String s = map.getString("chart" + i);
            // verify we have the right format
            if (s != null && s.lastIndexOf(',') > s.indexOf(',')) {
                throw new IllegalArgumentException();
            }

            // set the metric
            if (s == null) {
                try {
                    _selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(),
                            _result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(DEFAULT_METRICS[i]));
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // Fall back to the last default metric if there is no default for this position
                    _selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(),
                            _result.getDefinition().getTestSummaryDefinition()
                                    .findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]));
                }
            } else {
                _selections[i] = new MetricSelection(s);
            }
        }
        return true;
    }

    /**
     * Writes a fresh map, capturing each chart's current selection, and replaces the profile's
     * stored settings.
     */
    public void saveSettings() {
        PropertyMap map = new PropertyMap();
        savePanelSettings(map, true);
        _result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, map);
    }

    /**
     * When save_charts is true, the selections are taken from the live chart panels. That requires
     * at least rows * columns panels. When it is false, the existing _selections are written
     * unchanged.
     */
    private void savePanelSettings(PropertyMap map, boolean save_charts) {
        // save the rows & columns
        map.setInt(SETTING_ROWS, _rows);
        map.setInt(SETTING_COLS, _columns);

        // CHECKSTYLE:OFF
        int num_selections = _rows * _columns;
        // CHECKSTYLE:ON
        if (save_charts) {
            _selections = new MetricSelection[num_selections];
            for (int i = 0; i < num_selections; i++) {
                _selections[i] = _chart_panels[i].getSelection();
            }
        }

        // CHECKSTYLE:OFF
        for (int i = 0; i < num_selections; i++) {
            // CHECKSTYLE:ON
            map.setString("chart" + i, _selections[i].saveAsString());
        }
    }

    /**
     * Update the test duration, either now or after the test has completed.
     */
    private void updateTestDuration() {
        // After the run, the result's recorded duration is shown. During the run, the elapsed time
        // is measured from the result's start time to now.
        if (!_running) {
            AsyncUpdater.getInstance().updateLabel(_elapsed, DateUtil.toDurationString(_result.getDuration(), 1));
        } else {
            // update the start time for just the test
            long elapsed = (System.currentTimeMillis() - _result.getStartTime());

            AsyncUpdater.getInstance().updateLabel(_elapsed, DateUtil.toDurationString(elapsed, 1));
        }
    }

    /**
     * Returns false on cancel and changes nothing. On OK it resizes the selections and stores them
     * in the profile, but it does not rebuild the chart panels.
     */
    public boolean editProperties(PropertyMap config) {
        LoadtestResultsPanelPropertiesDialog dialog = new LoadtestResultsPanelPropertiesDialog(getShell(), _rows, _columns);
        // CHECKSTYLE:OFF
        if (dialog.open() != Window.OK) {
            return false;
        }

        // we can't change/save the old charts until the
        // new number of rows/columns has been verified
        _rows = dialog.getRows();
        _columns = dialog.getColumns();
        MetricSelection[] new_selections = new MetricSelection[_rows * _columns];
        // Keeps leading selections up to the smaller of the new grid size and the current panel
        // count. Going from 2 x 3 to 3 x 3 keeps six and fills positions 6 to 8 with defaults.
        // Going to 2 x 2 keeps the first four.
        // The charts' own selections are kept, a metric the user chose in a chart's properties too.
        for (int i = 0; i < Math.min(new_selections.length, _chart_panels.length); i++)
            new_selections[i] = _chart_panels[i].getSelection();

        // use default settings for any un-initialized chart panels
        for (int i = 0; i < new_selections.length; i++) {
            if (new_selections[i] == null) {
                try {
                    new_selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(),
                            _result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(DEFAULT_METRICS[i]));
                } catch (Exception ex) {
                    // Fall back to the last default metric if there is no default for this position
                    new_selections[i] = new MetricSelection(_result.getDefinition().getTestSummaryDefinition().getSetId(),
                            _result.getDefinition().getTestSummaryDefinition()
                                    .findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]));
                }
            }
        }
        _selections = new_selections;
        // CHECKSTYLE:ON
        // save the properties as well as changes
        PropertyMap map = _result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID);
        if (map == null) {
            map = new PropertyMap();
            _result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, map);
        }
        // Passes false because the chart panels still reflect the old grid and may be fewer than
        // rows * columns.
        savePanelSettings(map, false);

        // set the defaults
        if (dialog.isSaveAsDefault()) {
            IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
            // Uses the same "rows" and "columns" keys that setDefaultSettings reads back.
            settings.put("rows", _rows);
            settings.put("columns", _columns);
        }
        return true;
    }

    /**
     * Implementation of interface <code>Selectionlistener</code>
     * <p>
     * {@inheritDoc}
     */
    public void widgetDefaultSelected(SelectionEvent event) {
    }

    /**
     * Implementation of interface <code>SelectionListener</code>
     * <p>
     * {@inheritDoc}
     */
    public void widgetSelected(SelectionEvent event) {
        // Button clicks are forwarded through the _listener proxy to every registered panel
        // listener.
        if (event.getSource() == _report_button) {
            _listener.showReport();
        } else if (event.getSource() == _props_button) {
            _listener.editProperties();
        }
    }

    /**
     * Implementation of interface {@link iProcessListener}
     * <p>
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    public void update(ProcessEvent event) {
        // Every event whose type is not 2 is ignored.
        if (event.getType() != 2) {
            return;
        }

        // A percentage of 100 marks the end of the test and is handled once, since the listener is
        // removed below.
        if (event.getPercentFinished() == 100) {
            // loadtest is complete
            _running = false;
            // Non-null here because the listener is only registered for a running test, which is
            // also when the timer is created.
            _elapsedTimer.shutdown();
            _elapsedTimer = null;
            updateTestDuration();

            // enable the report button
            AsyncUpdater.getInstance().updateTooltip(_report_button, TextFactory.getText("LoadtestResultsPanel.tooltip.report_button"));
            AsyncUpdater.getInstance().updateEnabledState(_report_button, true);
            AsyncUpdater.getInstance().updateLabel(_status_label, "");

            // unhook ourselves so we don't get called any more
            LoadtestController.getInstance().removeListener(LoadtestResultsPanel.this);

            // launch a dialog to let the user know the test is complete and ask them if they want to see a report
            final ShowLoadtestReportDialog dialog = new ShowLoadtestReportDialog(_shell, _listener);
            AsyncUpdater.getInstance().openDialog(dialog);

            // The cloud dialog is offered only while unterminated cloud engine configurations
            // remain.
            if (EngineConfigurationManager.INSTANCE.getCloudEngineManager().getUnterminatedCloudConfigurationCount() > 0) {
                final TerminateCloudEnginesDialog cloudDialog = new TerminateCloudEnginesDialog(_shell,
                        "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END");
                AsyncUpdater.getInstance().openDialog(cloudDialog);
            }
        }
    }

    public void addLoadtestResultsPanelListener(LoadtestResultsPanelListener listener) {
        _listener_manger.addTarget(listener);
    }

    public void removeLoadtestResultsPanelListener(LoadtestResultsPanelListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /** listener dispatcher */
    private MethodDispatcher _listener_manger = new MethodDispatcher(LoadtestResultsPanelListener.class);
    /** listener proxy */
    protected LoadtestResultsPanelListener _listener = (LoadtestResultsPanelListener) MethodDispatcher.getImplementation(_listener_manger);
    /** LoadResult from the completed test case */
    LoadtestResult _result;
    /** boolean indicating that the loadtest is running */
    private boolean _running = false;
    /** number of rows of graphs to display */
    private int _rows;
    /** number of columns of graphs to display */
    private int _columns;
    /** metric selections, one for each chart */
    private MetricSelection[] _selections;
    /** reference to the shell that contains this Composite */
    private Shell _shell = this.getShell();
    /** info to show runtime status of test */
    private Label _elapsed;
    /** generate a report button */
    private ToolItem _report_button;
    /** panel properties button */
    private ToolItem _props_button;
    /** Status label - details of the execution */
    private Label _status_label;
    /** timer to update the elapsed time display */
    AsyncClockUpdater _elapsedTimer;
    /** chart panels array */
    private SingleItemChartWithValuePanel[] _chart_panels;

    /** for the saved properties metadata - setting saved */
    private static final String SETTING_ROWS = "rows";
    /** for the saved properties metadata - setting saved */
    private static final String SETTING_COLS = "columns";
    /** for the saved properties metadata - setting group */
    private static final String REPORT_SETTINGS_ID = "chartpanel";
    /** default selections, for upgrading or unknown selections */
    private static final MetricDefinition[] DEFAULT_METRICS = new MetricDefinition[] {
        PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
        PredefinedMetricDefinition.HITS_SEC, PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.BANDWIDTH_OUT,
        PredefinedMetricDefinition.MAX_PAGE_DUR, PredefinedMetricDefinition.HITS, PredefinedMetricDefinition.CASES_PER_MIN,
        PredefinedMetricDefinition.PAGES_COMPLETED, PredefinedMetricDefinition.MIN_PAGE_DUR };

}
