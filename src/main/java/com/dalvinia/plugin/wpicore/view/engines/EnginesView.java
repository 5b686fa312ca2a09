package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.dialogs.MultiDetailedErrorDialog;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.DetailedError;

import java.rmi.UnmarshalException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Engine Viewer<br>
 * <br>
 * This view provides the graphical user interface to control and view the
 * engines used to run load tests.
 */
public class EnginesView extends WPSelectionView {

	/** Unique id associated with this class */
	public static final String ID = "com.dalvinia.plugin.wpicore.view.engines.EnginesView";

	/**
	 * Create the GUI: engine table, button bar and charts.
	 */
	@Override
	public synchronized Control createView(Composite parent) {
		// Setup form with Psudo SashedForm UI
		LiveSashForm modified_sash = new LiveSashForm(parent, SWT.HORIZONTAL);

		Composite container = new Composite(modified_sash, SWT.BORDER);
		// The panel uses a BorderLayout: title bar north, table in the centre, buttons south.
		BorderLayout lt = new BorderLayout(0, 3);
		lt.setInsets(0, 2);
		container.setLayout(lt);

		Composite title_bar = new Composite(container, SWT.NONE);
		title_bar.setLayout(new GridLayout(2, true));
		title_bar.setLayoutData(BorderLayout.NORTH);

		_content_text = new Label(title_bar, SWT.LEFT);
		_content_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		_status_text = new Label(title_bar, SWT.RIGHT);
		_status_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The table must exist before the button bar and toolbar, because their helpers and
		// actions take _table.
		_table = new EngineTable(this);
		Table table = _table.createTable(container);
		table.setLayoutData(BorderLayout.CENTER);

		Composite button_container = createButtonBar(container);
		button_container.setLayoutData(BorderLayout.SOUTH);

		createActions();

		// Charts...

		Composite chart_container = new Composite(modified_sash, SWT.BORDER);
		FillLayout flt = new FillLayout(SWT.VERTICAL);
		flt.marginHeight = 3;
		flt.marginWidth = 3;
		chart_container.setLayout(flt);

		// Both charts must exist before rebuildLiveStatistics, whose queued work ends in
		// resetChartSelection using them.
		_chart_area1 = new SingleMetricMultipleSetsChartPanel(
				chart_container,
				PredefinedMetricDefinition.CPU_PCT);
		_chart_area2 = new SingleMetricMultipleSetsChartPanel(
				chart_container,
				PredefinedMetricDefinition.MEMORY_PCT);

		// Final steps: live data display and listeners
		rebuildLiveStatistics();

		// LiveToggle registers with the load test controller as it is built. Table disposal
		// unregisters it.
		table.addDisposeListener(new LiveToggle());
		// The table takes two thirds of the width and the charts one third.
		modified_sash.setWeights(new int[] { 4, 2 });

		// The listener is kept in a field so dispose can remove the same instance.
		_engine_listener = createEngineListener();
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);

		return modified_sash;
	}

	/**
	 * Initializes the local toolbar.
	 */
	private void createActions() {
		getViewSite().getActionBars().getToolBarManager().add(new ShowEngineLogAction(_table));
	}

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.engines_view";
	}

	/**
	 * Creates the button container and initializes the add, remove, configure,
	 * upgrade and show-live buttons.
	 * 
	 * @return Composite that contains the buttons.
	 */
	private Composite createButtonBar(Composite parent) {
		Composite button_container = new Composite(parent, SWT.NONE);
		// One column for each of the five buttons.
		button_container.setLayout(new GridLayout(5, false));

		_add_button = new Button(button_container, SWT.PUSH);
		_add_button.setText(TextFactory.getText("EngineView.add_engine"));
		_add_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		_add_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new AddEngineDialog(e.widget.getDisplay().getActiveShell()).open();
			}
		});

		_remove_button = new Button(button_container, SWT.PUSH);
		_remove_button.setText(TextFactory.getText("Remove"));
		_remove_button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		_remove_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_table.removeSelectedEngines();
			}
		});

		Button b = new Button(button_container, SWT.PUSH);
		b.setText(TextFactory.getText("EngineView.configure_engines"));
		b.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		_configurator = new EngineConfigurator(b, _table);

		b = new Button(button_container, SWT.PUSH);
		b.setText(TextFactory.getText("Upgrade"));
		b.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		_upgrader = new EngineUpgrader(b, _table);

		_show_live_button = new Button(button_container, SWT.CHECK);
		_show_live_button.setText(TextFactory
				.getText("EngineView.show_live"));
		// The check box grabs the spare width and aligns to the end, so it sits at the right.
		_show_live_button.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		_show_live_button.setSelection(true);
		_show_live_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean show_live = ((Button) e.widget).getSelection();
				// Turning live off shows the selected historical result if there is one.
				// Otherwise, and whenever live is turned on, the live display is rebuilt.
				if (!show_live) {
					if (_selected_provider != null) {
						notifyProviderOfReset();
						setDataProvider(_selected_provider);
						return;
					}
				}
				rebuildLiveStatistics();
			}
		});

		return button_container;
	}

	/**
	 * Given an exception thrown while attempting to connect / publish
	 * information to an engine, this method strips away any wrapping exceptions
	 * and returns an {@link com.dalvinia.util.DetailedError
	 * DetailedError} object presenting a reasonable message used to inform the
	 * user about the problem.
	 * 
	 * @param e Exception thrown against the engine.
	 * @param engine_name Name of the engine as presented in the messages.
	 * @return Displayable error object.
	 */
	static DetailedError connectionError(Throwable e, String engine_name) {
		Throwable inner;
		// This unwraps the cause chain to the root, except that it stops at an UnmarshalException
		// caused by ClassNotFoundException. For RemoteException → UnmarshalException →
		// ClassNotFoundException it keeps the UnmarshalException, so the version solution below is
		// offered.
		while ((inner = e.getCause()) != null) {
			if (e instanceof UnmarshalException) {
				if (inner instanceof ClassNotFoundException)
					break;
			}
			e = inner;
		}
		DetailedError dfe = new DetailedError(TextFactory
				.getText("EngineView.error_short_message"));
		dfe.setLongDescription(TextFactory.getText(
				"EngineView.error_message", new Object[] { engine_name }));
		dfe.setTitle(TextFactory.getText("EngineView.error_title"));
		// inner is non-null only when the loop stopped early. In that case the detailed
		// description is left unset.
		if (inner == null)
			dfe.setDetailedDescription(e.getLocalizedMessage());

		if (e instanceof UnmarshalException) {
			dfe.setSolution(TextFactory.getText(
					"EngineView.incompatible_version_solution",
					new Object[] { engine_name }));
		}
		return dfe;
	}

	@Override
	public String getNoDisplayMessage() {
		return TextFactory.getText("EngineView.no_selection");
	}

	@Override
	public String getToolTipForTitle() {
		return TextFactory.getText("EngineView.title_tooltip");
	}

	/**
	 * Returns text for the status field, calculated from the size of the
	 * current table.
	 * 
	 * @return Displayable status text.
	 */
	private String getStatusText() {
		if (_table == null)
			return "-/-";
		Object columns[] = _table._provider.getElements();

		int total = columns.length;
		int enabled = 0;
		for (Object o : columns) {
			// All elements count toward the total, but only enabled EngineConfiguration entries
			// count as enabled.
			if ((o instanceof EngineConfiguration) && (((EngineConfiguration) o).isEnabled()))
				++enabled;
		}

		return TextFactory.getText(
				"EngineView.engine_status",
				new Object[] {
						Integer.valueOf(total),
						Integer.valueOf(enabled) });
	}

	/**
	 * Sets the status text to the given displayable text value.
	 * 
	 * @param text String holding status text.
	 */
	private void setStatusText(String text) {
		if (_status_text != null)
			_status_text.setText(text);
	}


	@Override
	public boolean validateId(Object id) {
		return id instanceof ResultsSelection;
	}

	/**
	 * OVERRIDE -- Selects the given result as the source of statistics.<br>
	 * <br>
	 * By default, the table will simply display the statistics gathered from
	 * the selected engines. When a historical result is selected and live
	 * display is off, the result's statistics are shown instead.
	 * 
	 * @param ticket Selection ticket (expected to be a result selection).
	 */
	@Override
	public boolean showSelection(Object ticket) {
		// The cast relies on validateId having accepted the ticket as a ResultsSelection.
		ResultsSelection r_sel = (ResultsSelection) ticket;
		LoadtestResult result = r_sel.getResult();

		if (result == null)
			return false;

		// The provider is kept even while live display is on, so unchecking show-live can switch
		// to it later.
		_selected_provider = new HistoricalDataProvider(result);
		if (!_show_live_button.getSelection()) {
			notifyProviderOfReset();
			setDataProvider(_selected_provider);
		}

		return true;
	}

	/**
	 * OVERRIDE -- Clears currently loaded data, returning to live displays
	 * if a historical result was shown.
	 */
	@Override
	public synchronized void clearSel() {
		_selected_provider = null;
		// Live statistics are rebuilt only if a historical result is currently displayed.
		if ((_table != null) && (_table._provider.getDataProvider() instanceof HistoricalDataProvider)) {
			notifyProviderOfReset();
			rebuildLiveStatistics();		
		}
		super.clearSel();
	}

	/** OVERRIDE -- Returns {@code null}. */
	@Override
	public String getUpdatePendingMessage() {
		return null;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Update Events...
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Updates button states and the status text.
	 * 
	 * @param modifiable true if engines may be added or modified, false otherwise.
	 * @param can_show_mon true if the show-live button should be enabled, false otherwise.
	 */
	void setModifiable(boolean modifiable, boolean can_show_mon) {
		_show_live_button.setEnabled(can_show_mon);
		_add_button.setEnabled(modifiable);
		_modifiable = modifiable;

		updateSelectionModifiers();
		setStatusText(getStatusText());
	}

	/**
	 * Enables all fields that will allow modification of engine properties. 
	 * @param selected true if modifiers should be enabled, false otherwise.
	 */
	void hasElementsSelected(boolean selected) {
		_has_selection = selected;
		updateSelectionModifiers();
	}

	/**
	 * Updates the enabled state of all elements that modify the selected
	 * engines.
	 */
	void updateSelectionModifiers() {
		boolean selected = _has_selection & _modifiable;

		_remove_button.setEnabled(selected);
		_upgrader.updateEnableState(selected);
		_configurator.updateEnableState(selected);
	}

	/**
	 * Tells the current data provider, if any, that it is about to be reset.
	 */
	void notifyProviderOfReset() {
		EngineDataProvider provider = _table._provider.getDataProvider();
		if (provider != null)
			provider.resetScheduled();
	}

	/**
	 * Rebuilds a table containing live results, either showing a populated
	 * scheduled statistics or statistics from an active load test.
	 */
	void rebuildLiveStatistics() {
		rebuildLiveStatistics(LoadtestController.getInstance().isActive());
	}

	/** Handle to holder data type if live displays need to be refreshed. */
	Boolean _provider_refresh_loadtesting = null;

	/**
	 * Schedules a switch to a live data provider.
	 * 
	 * @param is_load_testing true to show load test data, false to show configured engines.
	 */
	void rebuildLiveStatistics(boolean is_load_testing) {
		showMessage();

		// Requests are coalesced through _provider_refresh_loadtesting under a lock on
		// LiveDataProvider.class. Callers may be off the UI thread, such as load test events. A
		// repeat of the pending mode returns at once. A different mode replaces it, and the queued
		// runnable uses the latest one.
		synchronized (LiveDataProvider.class) {
			if (Boolean.valueOf(is_load_testing).equals(_provider_refresh_loadtesting))
				return;
			_provider_refresh_loadtesting = is_load_testing;
			notifyProviderOfReset();
		}
		_table.getDisplay().asyncExec(new Runnable() {
			public void run() {
				Boolean is_load_testing;
				synchronized (LiveDataProvider.class) {
					is_load_testing = _provider_refresh_loadtesting;
					// Clearing the pending value makes later queued runnables return early, and
					// lets a new request schedule again.
					_provider_refresh_loadtesting = null;
				}
				if (is_load_testing == null) return;

				LiveDataProvider provider;
				if (is_load_testing.booleanValue()) {
					provider = new LoadtestDataProvider();
				} else {
					provider = new ConfigurableDataProvider();
				}

				setDataProvider(provider);
			}
		});
	}

	/**
	 * Helper for setting up display providers, which generally focus on live
	 * data but which may also show historical statistics.
	 * 
	 * @param provider the provider to display.
	 */
	void setDataProvider(EngineDataProvider provider) {
		_table._provider.setDataProvider(provider);
		rebuildCharts();
		// The message key is built from the provider's simple class name, e.g.
		// "EngineView.display_content_LoadtestDataProvider". provider._result must be non-null
		// here.
		_content_text.setText(TextFactory.getText("EngineView.display_content_"
				+ provider.getClass().getSimpleName(), new Object[] { provider._result.getName() }));
		showContent();
	}

	/** Resets charts to display the data currently on top. */
	void resetChartSelection() {
		// The flag is cleared first, so a rebuild request made during this reset schedules another
		// pass.
		_charts_need_rebuild.set(false);
		EngineDataProvider provider = _table._provider.getDataProvider();

		LoadtestResult lr = provider._result;
		// An exact class check, so subclasses of ConfigurableDataProvider keep their result.
		if ((provider.getClass() == ConfigurableDataProvider.class)
				&& (!_show_live_button.getSelection())) {
			// Configurable provider without live display: no result definitions.
			lr = null;
		}
		boolean is_live = provider instanceof LiveDataProvider;

		// The metric map and subsets are read and applied to both charts under the storage
		// modification lock, so storage cannot change between the two charts.
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap map = provider.getMetricSetMap();
			MetricSetDefinition[] msd_configuration = null;
			if (lr != null) {
				List subsets = lr.getDefinition()
				.getEngineDefinition().getSubsets();
				msd_configuration = new MetricSetDefinition[subsets.size()];
				subsets.toArray(msd_configuration);
			}

			// Reset both charts to the current metric sets.
			_chart_area1.setSelection(msd_configuration, map, is_live);
			_chart_area2.setSelection(msd_configuration, map, is_live);
		}
	}

	/** Rebuilds charts during execution (generally asynchronous). */
	void rebuildCharts() {
		// Only the first request schedules a reset. Further ones are dropped until
		// resetChartSelection clears the flag.
		if (_charts_need_rebuild.getAndSet(true))
			return;
		_table.getDisplay().asyncExec(new Runnable() {
			public void run() {
				resetChartSelection();
			}
		});
	}

	@Override
	public void dispose() {
		synchronized (this) {
			notifyProviderOfReset();
			// The engine listener is removed before _table is nulled, because its callbacks reach
			// _table through updateStatusText.
			EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
			EngineConfigurationManager.scheduleSave();
			_table._provider.setDataProvider(null);
			_table = null;
			_provider_refresh_loadtesting = null;
			_add_button = null;
			_remove_button = null;
			_show_live_button = null;
			_chart_area1 = null;
			_chart_area2 = null;
			_upgrader = null;
			_configurator = null;
			_content_text = null;
			_status_text = null;
			_engine_listener = null;
		}
		super.dispose();
	}

	/**
	 * Posts an engine error to the shared error dialog, opening it if needed.
	 */
	public static void submitError(final Shell shell, final DetailedError e) {
		// One static dialog is shared by all callers and touched only on the UI thread. It is
		// recreated when missing or closed, and it does not block, so later errors are added to
		// the open dialog.
		shell.getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (_error_dialog == null || _error_dialog.getShell() == null
						|| _error_dialog.getShell().isDisposed()) {
					_error_dialog = new MultiDetailedErrorDialog(shell);
					_error_dialog.setBlockOnOpen(false);
					_error_dialog.open();
				}
				_error_dialog.addError(e);
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////
	// Auto Load Test Watchers
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Scans for load test activation events and displays relevant information
	 * if live engine feedback should be provided.
	 */
	class LiveToggle implements DisposeListener, iProcessListener {

		LiveToggle() {
			LoadtestController.getInstance().addListener(this);
		}

		public void update(ProcessEvent e) {
			int c = e.getType();
			// Repeated event types are ignored. Type 1 rebuilds with load test data. Type 2
			// rebuilds with configured engines only once it reports 100 percent. Until then
			// _last_type is not updated, so later type 2 events are still examined.
			if (c == _last_type)
				return;

			switch (c) {
			case 2:
				// Ignore until finished.
				if (e.getPercentFinished() < 100)
					return;
				// Otherwise fall through.
			case 1:
				rebuildLiveStatistics(c == 1);
				break;
			}

			_last_type = c;
		}

		public void widgetDisposed(DisposeEvent event) {
			LoadtestController.getInstance().removeListener(this);
		}

		/** Used to prevent redraw process when not in a transitional state */
		private int _last_type = 3;
	}

	// /////////////////////////////////////////////////////////////////
	// Instance variables...
	// /////////////////////////////////////////////////////////////////

	/** Controls whether we have any engines selected */
	private boolean _has_selection = false;

	/** Whether engines may currently be modified */
	private boolean _modifiable = false;

	/** Button Bar widget that adds another engine */
	private Button _add_button;

	/** Button Bar widget that removes engines */
	private Button _remove_button;

	/** Button Bar widget that toggles display of live data */
	Button _show_live_button;

	/** Chart for first monitoring region */
	private SingleMetricMultipleSetsChartPanel _chart_area1;

	/** Chart for second monitoring region */
	private SingleMetricMultipleSetsChartPanel _chart_area2;

	/** Main display for selection information */
	EngineTable _table = null;

	/** Provider for the selected historical load test result */
	HistoricalDataProvider _selected_provider = null;

	/** Utility class for managing <b>Configure Engines</b> button */
	private EngineSelectionHelper _configurator = null;

	/** Utility class for managing <b>Upgrade</b> button */
	private EngineSelectionHelper _upgrader = null;

	/** Label indicating source of monitoring restuls */
	private Label _content_text = null;

	/** Label describing number of engines and enabled engines */
	private Label _status_text = null;

	/** Dialog used to post engine error messages */
	private static MultiDetailedErrorDialog _error_dialog = null;

	/** Listener settings used for monitor status change */
	private EngineActivationListener _engine_listener = null;

	private AtomicBoolean _charts_need_rebuild = new AtomicBoolean(false);

	/** Listener used to update the status text when engine configurations change */
	private EngineActivationListener createEngineListener() {
		// Every engine event only refreshes the status counts.
		return new EngineActivationListener() {

			public void engineActivationStateChanged(EngineConfiguration engine) {
				updateStatusText();
			}

			public void engineAutoActivationFailed(EngineConfiguration engine,
					Exception e) {
				updateStatusText();
			}

			public void engineConfigurationAdded(EngineConfiguration engine) {
				updateStatusText();
			}

			public void engineConfigurationRemoved(EngineConfiguration engine) {
				updateStatusText();
			}

			public void engineForcablyDisabled(EngineConfiguration engine,
					EngineMetricSetDefinition definitions, Exception e) {
				updateStatusText();
			}

			public void engineConfigurationStateChanged(CloudEngineConfiguration engine) {
				updateStatusText();
			}

			public void engineConfigurationStateChangeFailed(CloudEngineConfiguration engine,
					Exception e) {
				updateStatusText();
			}
		};
	}

	/** Used to prevent multiple updates from posting to status field */
	private AtomicBoolean status_text_update_pending = new AtomicBoolean(false);

	/** Schedules a status text update, which will go through the UI thread */
	private void updateStatusText() {
		// Only one status update is queued at a time. The flag is cleared before the text is
		// computed, so a change made during that computation queues another update.
		if (!status_text_update_pending.compareAndSet(false, true))
			return;

		_table.getDisplay().asyncExec(new Runnable() {
			public void run() {
				status_text_update_pending.set(false);
				setStatusText(getStatusText());
			}
		});
	}

}
