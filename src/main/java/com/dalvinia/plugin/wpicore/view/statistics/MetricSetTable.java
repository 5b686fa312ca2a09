/*
 * Shows one metric set as a read-only table of samples with one column per chosen metric, or a
 * help message when the set defines no metrics. setMetricSet disposes whatever widget the previous
 * call built, picks the column list from the definition's type, builds a MetricSetTableWidgetModel
 * and hands it to a TableManager that creates the table and loads the samples. update reloads rows
 * from the same model, and clearSelection empties the table while keeping its widget.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.TableManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class MetricSetTable extends Composite implements SelectionListener
{
	/**
	 * char_size scales each column's preferred width, counted in characters, into the width given
	 * to ColumnData.
	 */
	public MetricSetTable(Composite parent, int char_size)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		_char_size = char_size;
	}

	public TabularDataProvider getDataProvider()
	{
		return _table_model;
	}

	public MetricSetDefinition getSetDefinition()
	{
		return _set_def;
	}

	public void setMetricSet(MetricSetDefinition def, IMetricSet set)
	{
		_set_def = def;
		cleanupDisplayWidgets();
		// An empty set gets a centered help button and message instead of a table; clicks reach
		// widgetSelected, which opens the help topic. The table model keeps its previous value
		// here.
		if (def.getNumberDefinitions() == 0)
		{
			_message_area = new Composite(this, SWT.NONE);
			_message_area.setLayout(new CenterLayout());
			Composite sub = new Composite(_message_area, SWT.NONE);
			sub.setLayout(new RowLayout());
			ImageButton helpButton = new ImageButton(sub, WPImageCache.getInstance().getImage("help.gif"));
			helpButton.setToolTipText(TextFactory.getText("Click_for_details..."));
			helpButton.addSelectionListener(this);
			Label label = new Label(sub, SWT.NONE);
			label.setText(TextFactory.getText("MetricSetTable.no_metrics"));
			layout();
			return;
		}

		_table_model = new MetricSetTableWidgetModel();
		// Summary sets show the default summary columns when average page duration is present,
		// otherwise the older summary list; server, engine and page sets pass no list, so each
		// definition becomes a column, and any other type uses the transaction defaults.
		if (def instanceof TestSummaryMetricDefinition)
		{
			// If the SUMMARY set has Page Duration in it use the Default. Otherwise use the Pre-34 defaults.
			if (def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
			{
				_table_model.setMetrics(def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
			}
			else
			{
				_table_model.setMetrics(def, set, PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
			}
		}
		else if (def instanceof ServerMetricDefinition)
		{
			_table_model.setMetrics(def, set);
		}
		else if (def instanceof EngineMetricSetDefinition)
		{
			_table_model.setMetrics(def, set);
		}
		else if (def instanceof ProfileEntryMetricSetDefinition)
		{
			_table_model.setMetrics(def, set, PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
		}
		else if (def instanceof PageMetricSetDefinition)
		{
			_table_model.setMetrics(def, set);
		}
		else
		{
			_table_model.setMetrics(def, set, PredefinedMetricDefinition.DEFAULT_TXN_METRICS);
		}

		PlainContext context = new PlainContext();
		ColumnData[] column_data = new ColumnData[_table_model.getNumberColumns()];
		for (int n = 0; n < column_data.length; n++)
		{
			// For example, a char size of 7 and a renderer minimum width of 12 give a width of 84.
			int width = _char_size * _table_model.getPreferredWidth(n);
			column_data[n] = new ColumnData(_table_model.getColumnTitle(n, context), _table_model.getColumnDescription(n, context), false, width, false,
			        false, true, SWT.RIGHT, false, width);
		}

		_table_manager = new TableManager(_table_model);
		_table = _table_manager.createTable(this, column_data, SWT.FULL_SELECTION, false);
		// The table is created and laid out before its rows are loaded.
		layout();
		_table_manager.setInput(_table_model.getElements());
	}

	private void cleanupDisplayWidgets()
	{
		// At most one of the two widgets exists, since each setMetricSet call creates either a
		// table or a message area.
		if (_table != null)
		{
			_table.dispose();
			_table = null;
		}
		else if (_message_area != null)
		{
			_message_area.dispose();
			_message_area = null;
		}
	}

	/**
	 * Needs an earlier setMetricSet that built a table and no clearSelection since, as the manager
	 * and model are used without checks.
	 */
	public void update()
	{
		_table_manager.setInput(_table_model.getElements());
	}

	public void scrollToBottom()
	{
		_table_manager.scrollToBottom();
	}

	// Listener for the "no metrics" message
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// nothing to do
	}

	// Listener for the "no metrics" message
	public void widgetSelected(SelectionEvent e)
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.dalvinia.analyzer.help.transaction_metrics");
	}

	/**
	 * The widgets stay; only the data and rows go, and the null check covers a panel that never
	 * built a table.
	 */
	public void clearSelection()
	{
		_set_def = null;
		_table_model = null;
		if (_table_manager != null)
		{
			_table_manager.setInput(new Object[0]);
		}
	}

	// MEMBER DATA

	private Table _table = null;
	private int _char_size;
	private MetricSetDefinition _set_def;
	private MetricSetTableWidgetModel _table_model;
	private TableManager _table_manager;
	private Composite _message_area = null;
}
