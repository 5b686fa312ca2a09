/*
 * Shows one selected metric of a load test result as a bordered group with a title label, a value
 * label, a properties button, a maximize button and a chart below them. The constructor builds the
 * widgets and then calls configure. Configure resolves the selection's set definition and metric,
 * fills the labels and installs the chart. For a finished result the value label shows the
 * rendered maximum; for a running one the panel subscribes itself to the active LiveMetricService,
 * and sampleAdded updates the label with each new sample. An accepted properties dialog replaces
 * the selection and reconfigures the panel, and disposal runs unconfigure to drop any
 * subscription.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.chart.ChartControl;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.MaximizeButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

//: Panel containing a chart and a numeric value label for a single metric.
// Not recyclable.
public class SingleItemChartWithValuePanel extends Composite implements MetricSetListener, SelectionListener,
                                                                        DisposeListener {
  /**
   * Set id and metric index being shown; null leaves the panel empty, and an accepted config
   * dialog replaces it.
   */
  private MetricSelection _selection;
  private LoadtestResult _result;

  private Label _stat_title_label;
  private Label _param_value;
  private ChartControl _chart_display;

  /**
   * Non-null only while subscribed to live updates; unconfigure and widgetSelected unsubscribe
   * through it and then clear it.
   */
  private LiveMetricService _live_service;
  /**
   * Definition of the displayed metric, kept so sampleAdded can render incoming values with its
   * renderer.
   */
  private MetricDefinition _metric_def;

  /**
   *  Set a chart and metric label to the given layout, configuring the view
   *  with the given parameters.
   *
   * @param layout        the grid layout from the parent. Used for the maximize button
   * @param result        the testresults data from parent, currently viewed
   */
  public SingleItemChartWithValuePanel(Composite parent,
                                       MetricSelection selection,
                                       MaximizableGridLayout layout,
                                       LoadtestResult result) {
    super(parent, SWT.NONE);
    // Registered first, so disposal runs unconfigure and removes any live subscription made later
    // by configure.
    addDisposeListener(this);
    _selection = selection;
    _result = result;
    setLayout(new FillLayout());

    // Create all contents
    Group root = new Group(this, SWT.SHADOW_ETCHED_IN);
    // Four columns: title, value, edit button and maximize button share the first row, and the
    // chart below spans all four.
    root.setLayout(new GridLayout(4, false));

    // Label for chart is left justified, like standard grid layout alignment
    _stat_title_label = new Label(root, SWT.LEFT);
    _stat_title_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    // Digital label is right justified, like standard alignment for numbers
    _param_value = new Label(root, SWT.RIGHT | SWT.BORDER);
    GridData spd = new GridData(SWT.FILL, SWT.FILL, false, false);
    // The value label has a fixed width hint and does not grab horizontal space, so the title
    // label takes the rest of the row.
    spd.widthHint = 75;
    _param_value.setLayoutData(spd);

    // Edit button
    ImageButton conf_button = new ImageButton(root,
        WPImageCache.getInstance().getImage("window-props.png"), null,
        WPImageCache.getInstance().getImage("window-props-highlight.png"));
    conf_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    conf_button.enableHover();
    conf_button.addSelectionListener(this);
    conf_button.setToolTipText(TextFactory.getText("SingleItemChart.props.tooltip"));

    // Maximize button
    new MaximizeButton(root, this, layout, WPImageCache.getInstance())
        .setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

    // The chart control.
    _chart_display = new ChartControl(root, SWT.NONE);
    // Spans all four columns and three rows, and grabs only vertical space.
    _chart_display.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 4, 3));

    // Runs last because it writes to the labels and chart created above.
    configure();
  }

  public void configure() {
    if (_selection == null) {
      unconfigure();
      return;
    }

    // Any result that is not complete is treated as a running test: no maximum is computed and the
    // chart follows the live set instead.
    boolean is_live = !_result.isComplete();
    try {
      MetricSetDefinition def = _result.getDefinition().findDefinition(_selection._set_id);
      // The chart and labels are cleared first, so the null checks below leave an empty panel.
      _stat_title_label.setText("");
      _param_value.setText("");
      _chart_display.setChart(null, true);
      if (def == null)
        return;
      _metric_def = def.getDefinition(_selection._metric_index);
      if (_metric_def == null)
        return;
      // Sample data for the definition, looked up by the definition's own set id.
      IMetricSet set = _result.getMetricSetMap().getSet(def.getSetId());
      if (set == null)
        return;

      // Set label text based on metric max, and chart items appropriately.
      if (!is_live) {
        MetricSetAnalysisFacade facade = new MetricSetAnalysisFacade(def, set);
        String val = facade.renderMetricMaximum(_selection._metric_index);
        _param_value.setText(val);
      }
      String lbl_text;
      // Summary metrics show only the metric name; other sets append the set name, so metric
      // "Hits" in set "Page" gives "Hits: Page".
      if (def instanceof TestSummaryMetricDefinition)
        lbl_text = _metric_def.getName();
      else
        lbl_text = _metric_def.getName() + ": " + def.getName();
      _stat_title_label.setText(lbl_text);
      _stat_title_label.setToolTipText(_metric_def.getDescription());

      // Pick the chart data; a running test subscribes to live updates
      IMetricSet chart_set;
      if (is_live) {
        _live_service = LiveMetricService.getActiveInstance();
        // After subscribing, the live service calls sampleAdded for new samples of this set.
        _live_service.subscribeTo(_selection._set_id, this);
        chart_set = _live_service.getLiveSetMap().getSet(_selection._set_id);
        _param_value.setToolTipText(TextFactory.getText("SingleItemChart.value.tooltip.live"));
      } else {
        chart_set = set;
        _param_value.setToolTipText(TextFactory.getText("SingleItemChart.value.tooltip.max"));
      }

      // The chart is built from the set while holding the storage modification lock.
      synchronized (MetricStorageService.getModificationLock()) {
        _chart_display.setChart(WpiChartFactory.createChart(chart_set, def, _selection._metric_index, false, false, is_live), true);
      }

    } catch (Exception e) {
      // Any failure is logged and the panel is unconfigured, which also drops a live subscription
      // made before the failure.
      Debug.log.out("SingleItemChartWithValuePanel.configure()", e);
      unconfigure();
    }
  }

  private void unconfigure() {
    if (_live_service != null) {
      // Unsubscribes with the current selection's set id, which must still match the set it
      // subscribed to.
      _live_service.unsubscribeFrom(_selection._set_id, this);
      _live_service = null;
    }
    // Skips the chart reset once the chart control is disposed, which can be the case when this
    // runs from the dispose listener.
    if (!_chart_display.isDisposed())
      _chart_display.setChart(null, true);
  }

  public MetricSelection getSelection() {
    return _selection;
  }

  public void sampleAdded(IMetricSet set, ISample sample) {
    // The value is picked by the selection's metric index; a null value leaves the label as it
    // was.
    Object val = sample.getMetric(_selection._metric_index);
    if (val != null) {
      // The label text goes through AsyncUpdater rather than a direct setText, rendered in the
      // plain context.
      AsyncUpdater.getInstance()
      .updateLabel(_param_value,
                   _metric_def.getRenderer().render(val, PlainContext.INSTANCE));
    }
  }

  //- Configure selection

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  /**
   * Opens the config dialog preset with the result and current selection; nothing changes unless
   * the dialog is accepted.
   */
  public void widgetSelected(SelectionEvent e) {
    ChartPanelConfigDialog dlg = new ChartPanelConfigDialog(getShell());
    dlg.setTestResults(_result);
    dlg.setSelection(_selection);
    dlg.open();
    if (dlg.isAccepted()) {
      // The old selection is kept so the unsubscribe uses its set id before configure subscribes
      // to the new one.
      MetricSelection sel = _selection;
      _selection = dlg.getSelection();
      if (_live_service != null) {
        if (sel != null) {
          _live_service.unsubscribeFrom(sel._set_id, this);
          _live_service = null;
        }
      }
      configure();
    }
  }

  //- Controller destructor

  public void widgetDisposed(DisposeEvent e) {
    // Disposal drops the live subscription and clears the chart.
    unconfigure();
  }

}
