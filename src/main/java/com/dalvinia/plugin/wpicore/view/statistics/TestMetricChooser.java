/*
 * Pairs a test item chooser with a metric chooser, so that choosing a summary, profile entry,
 * page, URL, server or engine switches the metric list to that item's definition. It registers
 * itself as the item chooser's listener and forwards each callback to the metric chooser.
 * setSelection restores a saved MetricSelection by looking up its set id and driving the item
 * chooser down to that item; getSelection packs the current set id and metric index back into one.
 * setTestStats must run first, since every other path reads _results.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** 
* Chooses statistic for a test , run or page. Used in viewing statistics of a test. Combines an item chooser with a metric chooser.
*
*/
public class TestMetricChooser extends Composite  implements TestItemChooserListener {
	/**
	 * The metric label and metric chooser are children of the item chooser, not of this composite,
	 * so they join its vertical two-column grid as a fourth label-and-combo row under Category,
	 * Page and URL.
	 */
	public TestMetricChooser(Composite parent, boolean checkable) {
		super(parent, SWT.NONE);

		setLayout(new FillLayout());
		_item_chooser = new TestItemChooser(this, SWT.VERTICAL);
		_item_chooser.addTestStatsChooserListener(this);

		Label metricLabel = new Label(_item_chooser, SWT.NONE);
		metricLabel.setText(TextFactory.getText("Metric:"));	       

		_metric_chooser = new MetricChooser(_item_chooser, null, checkable);
		_metric_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
	}

	public void setTestStats(LoadtestResult results) {
		_results = results;

		// Reset item chooser and select the top-level
		_item_chooser.setTestStats(results);
		// The item chooser's setTestStats only refills its combos and notifies no listener, so the
		// summary source is set here directly.
		summarySelected();
	}		

	/**
	 * The definition is found by set id; if it is none of the six handled types, nothing changes.
	 * The stored metric index then picks the metric inside that definition.
	 */
	public void setSelection(MetricSelection selection) {
		MetricSetDefinition definition = _results.getDefinition().findDefinition(selection._set_id);

		if (definition instanceof TestSummaryMetricDefinition) {
			_item_chooser.selectTest();
			this.summarySelected();

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
		else if (definition instanceof ServerMetricDefinition) {
			_item_chooser.selectServer((ServerMetricDefinition) definition);
			this.serverSelected((ServerMetricDefinition) definition);

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
		else if (definition instanceof EngineMetricSetDefinition) {
			_item_chooser.selectEngine((EngineMetricSetDefinition) definition);
			this.engineSelected((EngineMetricSetDefinition) definition);

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
		else if (definition instanceof ProfileEntryMetricSetDefinition) {
			// selectEntry, selectPage and selectURL on the item chooser fill the combos but notify
			// no listener, so the matching callback is called here to switch the metric source.
			_item_chooser.selectEntry((ProfileEntryMetricSetDefinition) definition);
			this.profileEntrySelected((ProfileEntryMetricSetDefinition) definition);

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
		else if (definition instanceof PageMetricSetDefinition) {
			_item_chooser.selectPage((PageMetricSetDefinition) definition);
			this.pageSelected((PageMetricSetDefinition) definition);

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
		else if (definition instanceof TransactionMetricSetDefinition) {
			_item_chooser.selectURL((TransactionMetricSetDefinition) definition);
			this.transactionSelected((TransactionMetricSetDefinition) definition);

			_metric_chooser.setSource(definition, definition.getDefinition(selection._metric_index));
		}
	}

	public MetricSelection getSelection() {
		// The set id is -1 until the item chooser has selected something.
		return new MetricSelection(_item_chooser.getSelectedSetId(), _metric_chooser.getSelectedMetricIndex());  
	}

	@Override
	public void summarySelected() {
		// This reads _results, so it fails if setTestStats has not been called yet.
		TestSummaryMetricDefinition summary_definition = _results.getDefinition().getTestSummaryDefinition();
		_metric_chooser.setSource(summary_definition);
	}

	@Override
	public void engineSelected(EngineMetricSetDefinition engine) {
		setMetrics(engine);
	}

	@Override
	public void serverSelected(ServerMetricDefinition server) {
		setMetrics(server);
	}

	@Override
	public void profileEntrySelected(ProfileEntryMetricSetDefinition test) {
		setMetrics(test);
	}

	@Override
	public void pageSelected(PageMetricSetDefinition page) {
		setMetrics(page);
	}

	@Override
	public void transactionSelected(TransactionMetricSetDefinition url) {
		setMetrics(url);
	}

	/**
	 * All five item callbacks end here with no metric chosen; setSelection follows up with the
	 * two-argument setSource to pick one.
	 */
	private void setMetrics(MetricSetDefinition definition) {
		_metric_chooser.setSource(definition);
	}

	private LoadtestResult _results;

	private TestItemChooser _item_chooser;
	private MetricChooser _metric_chooser;
}
