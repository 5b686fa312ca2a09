/*
 * Shows a table of monitored servers beside two charts, one for CPU percent and one for memory
 * percent, and switches the table between a live provider and a historical provider built from the
 * selected result. setTableProvider is the central path. It installs a provider, labels the table,
 * syncs the show-live checkbox, runs ModificationEnabler to set enablement, and replots both
 * charts. The constructor registers a configuration listener whose callbacks refresh the table
 * through AsyncUpdater. createView builds the widgets and ends by requesting the live provider.
 * dispose unregisters listeners and nulls the fields, so isDisposed then reports true.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.engines.SingleMetricMultipleSetsChartPanel;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ServersView extends WPSelectionView
{
	public ServersView()
	{
		// Paired with removeListener in dispose; without that removal the manager would keep
		// calling into this view after it is gone.
		ServerMonitorConfigurationManager.INSTANCE.addListener(_config_manager_listener);
	}

	@Override
	public String getToolTipForTitle()
	{
		return TextFactory.getText("ServersView.tooltip");
	}

	/**
	 * The GridData fills the cell but grabs no extra space, so in the button bar only the
	 * checkbox, which grabs horizontally, takes up spare width.
	 */
	private static Button createButton(Composite parent, String key)
	{
		Button result = new Button(parent, SWT.PUSH);
		result.setText(TextFactory.getText(key));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		return result;
	}

	@Override
	public Control createView(Composite parent)
	{
		// The left pane holds the label, table and buttons, and the right pane holds the charts;
		// their 5:4 split is set further down.
		LiveSashForm sash = new LiveSashForm(parent,SWT.HORIZONTAL);
		
		Composite content_pane = new Composite(sash,SWT.BORDER);
		BorderLayout content_layout = new BorderLayout(0,3);
		content_layout.setInsets(0, 2);
		content_pane.setLayout(content_layout);
		
		_content_descriptor = new Label(content_pane,SWT.LEFT);
		_content_descriptor.setLayoutData(BorderLayout.NORTH);
		
		_server_table = new ServerTable(content_pane,this);
		_server_table.setLayoutData(BorderLayout.CENTER);
		
		// At the bottom, create a button bar with the add/remove/upgrade buttons and a show-live checkbox
		Composite button_bar = new Composite(content_pane,SWT.NONE);
		button_bar.setLayoutData(BorderLayout.SOUTH);
		button_bar.setLayout(new GridLayout(5,false));
		
		Button add_button = createButton(button_bar,"Add...");
		
		add_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Opened without blocking so the view stays usable while the dialog is up; the
				// dialog works against the server table.
				ServerMonitorAddDialog add_dialog = new ServerMonitorAddDialog(e.widget.getDisplay().getActiveShell(),_server_table);
				add_dialog.setBlockOnOpen(false);
				add_dialog.open();
			}} );
		Button remove_button = createButton(button_bar,"Remove");
		ConfigurationRemover remover = new ConfigurationRemover(remove_button,_server_table);
		Button upgrade_button = createButton(button_bar, "Upgrade...");
		AgentUpgrader upgrader = new AgentUpgrader(upgrade_button, _server_table);
		
		// Collected so refreshSelectionButtons can update the remover and upgrader together
		// whenever the selection or provider changes.
		_selection_helpers = new ServerSelectionHelper[] {
			remover,
			upgrader };
		
		_show_live = new Button(button_bar,SWT.CHECK);
		_show_live.setText(TextFactory.getText("ServersView.show_live"));
		// Starts checked, matching the live provider that resetLiveStatList installs at the end of
		// createView.
		_show_live.setSelection(true);
		_show_live.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Unchecking while a historical selection is stored shows that history; unchecking
				// with no selection, or checking the box, goes back to the live provider.
				if (!_show_live.getSelection() && _selected_provider!=null)
					setTableProvider(_selected_provider);
				else
					resetLiveStatList();
			}
		});
		// END alignment with horizontal grab pushes the checkbox to the right edge of the bar.
		_show_live.setLayoutData(new GridData(SWT.END,SWT.FILL,true,false));
		
		// Now create the charts
		_graph_parent = new Composite(sash,SWT.BORDER);
		FillLayout flayout = new FillLayout(SWT.VERTICAL);
		flayout.marginHeight = 3;
		flayout.marginWidth = 3;
		_graph_parent.setLayout(flayout);
		_chart_area1 = new SingleMetricMultipleSetsChartPanel(_graph_parent,PredefinedMetricDefinition.CPU_PCT);
		_chart_area2 = new SingleMetricMultipleSetsChartPanel(_graph_parent,PredefinedMetricDefinition.MEMORY_PCT);

		// The table pane gets 5/9 of the width and the chart pane 4/9.
		sash.setWeights(new int[] { 5,4 });
		
		// Created only after the add button and checkbox exist, because run() touches both; the
		// parent's dispose event removes it from the monitor manager.
		_modifier = new ModificationEnabler(add_button);
		parent.addDisposeListener(_modifier);
		_server_table.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event)
			{
				refreshSelectionButtons();
			}});
		
		getViewSite().getActionBars().getToolBarManager().add(new ShowAgentLogAction(_server_table));
		
		// Must come last, since the provider switch calls setTableProvider, which needs _modifier,
		// the label and both charts.
		resetLiveStatList();
		return sash;
	}
	
	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.servers_view";
	}

	@Override
	public void dispose()
	{
		ServerMonitorConfigurationManager.INSTANCE.removeListener(_config_manager_listener);
		// Clearing _server_table is what makes isDisposed return true.
		_server_table.setProvider(null);
		_server_table = null;
		_graph_parent = null;
		_chart_area1 = null;
		_chart_area2 = null;
		_modifier = null;
		_selected_provider = null;
		_show_live = null;
		_content_descriptor = null;
		super.dispose();
	}
	
	public boolean isDisposed()
	{
		return _server_table==null;
	}

	public boolean isLive()
	{
		// True for any LiveTableProvider, which includes LoadtestTableProvider and
		// ConfigurableTableProvider, as switchToLiveProvider stores both in a LiveTableProvider
		// variable.
		return _server_table._table_data_provider instanceof LiveTableProvider;
	}
	
	public void setTableProvider(ServerTableProvider provider)
	{
		_server_table.setProvider(provider);
		// The text key comes from the provider's class name; for example, a
		// HistoricalTableProvider gives "ServersView.table_contents_HistoricalTableProvider", with
		// the result's name as its argument.
		_content_descriptor.setText(TextFactory.getText("ServersView.table_contents_"+
														provider.getClass().getSimpleName(),
														provider._result.getName()));
		// These steps follow setProvider because each one reads
		// _server_table._table_data_provider.
		updateLiveState();
		_modifier.run();
		replotCharts();
		showContent();
	}
	
	/**
	 * Refresh the enablement for the selection-based buttons.
	 */
	void refreshSelectionButtons()
	{
		boolean modifiable = _server_table._table_data_provider.isModifiable();
		for (ServerSelectionHelper helper : _selection_helpers)
			helper.updateEnableState(modifiable);
	}
	
	void replotCharts()
	{
		LoadtestResult result = _server_table._table_data_provider._result;
		boolean is_live = isLive();
		// A live provider shown with the checkbox cleared gets a null result, so both charts
		// receive null definitions.
		if (is_live && !_show_live.getSelection())
			result = null;
		
		// Both charts get the metric set map inside one hold of the storage lock, so code taking
		// the same lock cannot change it between the two setSelection calls.
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap msm = _server_table._table_data_provider.getMetricSetMap();
			MetricSetDefinition[] msdefs = null;
			if (result!=null) {
				List markers = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
				// The list is copied into a ServerMetricDefinition array and used as
				// MetricSetDefinition[]; msdefs stays null when there is no result.
				msdefs = (MetricSetDefinition[]) markers.toArray(new ServerMetricDefinition[markers.size()]);
			}
			_chart_area1.setSelection(msdefs,msm,is_live);
			_chart_area2.setSelection(msdefs,msm,is_live);
		}
	}
	
	private void updateLiveState()
	{
		// This is an exact class test, so a ConfigurableTableProvider leaves the user's checkbox
		// choice alone; a HistoricalTableProvider unchecks the box and a LoadtestTableProvider
		// checks it.
		if (_server_table._table_data_provider.getClass()==ConfigurableTableProvider.class)
			return;
		
		_show_live.setSelection(isLive());
	}
	
	/**
	 * Switches the table to the live provider matching the active monitoring service.
	 */
	void resetLiveStatList()
	{
		// An active TestCollectionLiveService selects the load-test provider; any other service
		// selects the configurable one.
		boolean is_loadtesting = ServerMonitorConfigurationManager.INSTANCE.
									getMonitorManager().getActiveService()
									instanceof TestCollectionLiveService;
		switchToLiveProvider(is_loadtesting);
	}
	
	void switchToLiveProvider(final boolean is_loadtesting)
	{
		// Skips the switch before createView has set _graph_parent and after dispose has cleared
		// it.
		if (_graph_parent==null)
			return;
		// Tied to _graph_parent, so the switch is dropped if that composite is disposed first.
		AsyncUpdater.asyncIfNotDisposed(_graph_parent, new Runnable() {
			public void run() {
				LiveTableProvider live_provider;
				if (is_loadtesting)
					live_provider =  new LoadtestTableProvider();
				else
					live_provider = new ConfigurableTableProvider();
				setTableProvider(live_provider);
	}});	}
	
	@Override
	public String getUpdatePendingMessage()
	{
		return null;
	}

	@Override
	public boolean showSelection(Object id) throws LengthyOperationException
	{
		ResultsSelection sel = (ResultsSelection) id;
		if (sel.getResult()==null)
			return false;
		// Kept even while live data is shown, so unchecking the box later can display it.
		_selected_provider = new HistoricalTableProvider(sel.getResult());
		if (!_show_live.getSelection())
			setTableProvider(_selected_provider);
		return true;
	}
	
	@Override
	public void clearSel()
	{
		_selected_provider = null;
		// The null check covers calls before createView or after dispose; only a cleared box means
		// history was on screen, so only then does the view fall back to live.
		if (_show_live!=null && !_show_live.getSelection())
			resetLiveStatList();
		super.clearSel();
	}

	@Override
	public String getNoDisplayMessage()
	{
		return TextFactory.getText("ServersView.no_display");
	}

	@Override
	public boolean showContentAtStartup()
	{
		return true;
	}

	@Override
	public boolean validateId(Object id)
	{
		return id instanceof ResultsSelection;
	}
	
	public static final String ID = "com.dalvinia.plugin.wpicore.view.servers.ServersView";
	
	private SingleMetricMultipleSetsChartPanel _chart_area1;
	private SingleMetricMultipleSetsChartPanel _chart_area2;
	
	/**
	 * Listener class responsible for maintaining the enablement of the add button,
	 * based on whether the current table provider is modifiable. It also switches
	 * to the matching live provider when the active monitoring service changes.
	 */
	class ModificationEnabler implements  ServerMonitorListener, DisposeListener
	{
		ModificationEnabler(Button add_button)
		{
			_button = add_button;
			_manager.addListener(this);
		}

		public void activeServiceChanged(ServerMonitorManager sender)
		{
			// Makes the same choice as resetLiveStatList, but reads the active service from the
			// sender.
			boolean is_loadtesting = sender.getActiveService() instanceof TestCollectionLiveService; 
			switchToLiveProvider(is_loadtesting);
		}

		void run()
		{
			boolean modifiable = _server_table._table_data_provider.isModifiable();
			
			// A provider that cannot be modified grays the whole table and disables the add
			// button.
			_server_table.getViewer().setAllGrayed(!modifiable);
			_button.setEnabled(modifiable);
			refreshSelectionButtons();
			
			// The checkbox is disabled while the load test provider is shown
			_show_live.setEnabled(!(_server_table._table_data_provider instanceof LoadtestTableProvider));
		}
		
		public void widgetDisposed(DisposeEvent e)
		{
			_manager.removeListener(this);
		}
		
		private final Button _button;
		/**
		 * Fetched once at construction, so the same manager is used for both addListener and
		 * removeListener.
		 */
		private final ServerMonitorManager _manager = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager();

		public void sampleDefinitionChangeReceived(ServerMonitor sender)
		{
			// Do nothing
		}
	}
	
	/**
	 * Handles enabling/disabling of the table and the add button when a new data provider
	 * is set on the table.
	 */
	private ModificationEnabler _modifier = null;
	/**
	 * Set to be non-null by createView(); live provider switches are skipped while it is null.
	 */
	volatile Composite _graph_parent = null;
	ServerTable _server_table = null;	// Package-visible for ShowAgentLogAction
	/** Hold onto this provider whenever it's set, whether we're showing live or selected */
	HistoricalTableProvider _selected_provider = null;
	/** Button that determines which provider we're showing */
	Button _show_live = null;
	/** Label describing the contents of the table currently */
	Label _content_descriptor = null;
	/**
	 * Assigned in createView; refreshSelectionButtons iterates it and needs it non-null.
	 */
	ServerSelectionHelper[] _selection_helpers = null;
	
	/** Listens to the server configuration manager and posts table updates when anything changes */
	final ServerMonitorConfigurationListener _config_manager_listener = new ServerMonitorConfigurationListener() {
		public void configurationAdded(final ServerMonitorConfiguration configuration)
		{
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				public void run() {
					_server_table.refreshList();
				}
			});
		}

		public void configurationStateChanged(final ServerMonitorConfiguration configuration)
		{
			// Only a state change also replots, because the charts depend on the configurations'
			// state; additions and removals only refresh the list.
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				public void run() {
					_server_table.refreshList();
					replotCharts();
				}
			});
		}

		public void configurationRemoved(final ServerMonitorConfiguration configuration)
		{
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				public void run() {
					_server_table.refreshList();
				}
			});
		}
		
	};
}
