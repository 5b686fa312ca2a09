/*
 * Feeds the engine table from the running test: rows are engine configurations, some columns come
 * straight from the configuration or its monitor, and metric columns come from the last live
 * sample of the engine's active metric set. attachTo subscribes a throttled table updater to every
 * engine metric set in the test and registers a subclass-made activation listener with the
 * configuration manager. It then hooks selection tracking and refreshes the view. resetScheduled
 * undoes the subscriptions and the activation listener, and destroy removes only the selection
 * listener. Subclasses choose the rows, which engines are checked, whether the view can be
 * modified and how activation changes are handled.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.io.FileInputStreamProvider;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;

abstract class LiveDataProvider extends EngineDataProvider {
	protected final EngineConfigurationManager	_config_manager = EngineConfigurationManager.INSTANCE;
	protected final LiveMetricService			_live_service;

	private EngineActivationListener			_activation_listener = null;
	private ISelectionChangedListener			_selection_listener = null;
	/**
	 * Read by LiveEngineListUpdater's activation runnable to subscribe newly activated engines; it
	 * stays null until attachTo runs, and the runnable then skips subscribing.
	 */
	protected volatile MetricSetListener		_table_updater = null;
	
	LiveDataProvider() {
		this(LiveMetricService.getActiveInstance());
	}
	
	private LiveDataProvider(LiveMetricService live_service) {
		super(live_service.getTest());
		_live_service = live_service;
	}
	
	@Override
	public String getText(Object element, int columnIndex) {
		EngineConfiguration engine = (EngineConfiguration) element;
		// Columns 0, 7 and 8 are answered here, and column 1 only for a disabled engine, whose
		// status description replaces the live status metric. Column 7 without a version, and
		// column 1 for an enabled engine, fall through to the live sample lookup below.
		switch( columnIndex ) {
		case 0:
			return engine.getEngineName();
		case 7: {
			Version version = engine.getVersion();
			if( version != null )
				return version.toString();
			break;
		}
		case 1:
			if( !engine.isEnabled() )
				return engine.getStatusDescription();
			break;
		case 8: {
			EngineMonitor monitor = engine.getMonitor();
			if( monitor != null ) {
				long ping_nanos = monitor.getPingNanos();
				// A negative ping marks the engine as nonresponsive; otherwise nanoseconds become
				// seconds, e.g. 250000000 ns shows as 0.25 in the default locale format.
				return ping_nanos < 0 ?
						TextFactory.getText("Nonresponsive") :
							NumberFormat.getInstance().format(ping_nanos / 1000.0 / 1000.0 / 1000.0);
			} else {
				return "";
			}
		}
		}
		
		// The monitor definition, live metric set and last sample are read under the storage
		// modification lock, the same lock held when subscribing and unsubscribing, so they are
		// read together.
		synchronized(MetricStorageService.getModificationLock()) {
			EngineMonitor monitor = engine.getMonitor();
			EngineMetricSetDefinition monitor_definition = monitor != null ? monitor.getActiveEngineDefinitions() : null;
			IMetricSet metric_set = monitor_definition != null ? _live_service.getLiveSetMap().getSet(monitor_definition.getSetId()) : null;
			ISample sample = metric_set != null ? metric_set.getLastSample() : null;
			
			String result = EngineTableProvider.NA;
			
			PredefinedMetricDefinition predefined = null;
			switch( columnIndex ) {
			case 1:	predefined = PredefinedMetricDefinition.ENGINE_STATUS; break;
			case 3:	predefined = PredefinedMetricDefinition.ENGINE_USERS; break;
			case 4:	predefined = PredefinedMetricDefinition.ENGINE_TOTAL_CAP; break;
			case 5:	predefined = PredefinedMetricDefinition.CPU_PCT; break;
			case 6:	predefined = PredefinedMetricDefinition.MEMORY_PCT; break;
			default: break;
			}
			
			// The index stays -1, leaving NA, when the column has no predefined metric, the engine
			// has no active definition or no sample exists yet. For example, column 5 with a
			// sample present looks up where CPU_PCT sits in the definition and renders that
			// metric.
			int index = predefined != null && monitor_definition != null && sample != null ? monitor_definition.findDefinitionIndex(predefined) : -1;
			if( index >= 0 )
				result = predefined.getRenderer().render( sample.getMetric(index), PlainContext.INSTANCE );
			
			return result;
		}
	}
	
	@Override
	public MetricSetMap getMetricSetMap() {
		return _live_service.getLiveSetMap();
	}
	
	@Override
	public int lookupActivityIndex(Object engine) {
		// The index is the engine's position in a copy of the playback manager's monitor list,
		// matched by identity of the configuration; a third monitor gives previousIndex 2, and an
		// engine not in the list gives -1.
		List<EngineMonitor>	list = new ArrayList<EngineMonitor>(_config_manager.getPlaybackManager().getEngineList());
		for(ListIterator<EngineMonitor> iterator = list.listIterator(); iterator.hasNext(); )
			if( iterator.next().getConfiguration() == engine )
				return iterator.previousIndex();
		return -1;
	}
	
	protected abstract LiveEngineListUpdater createEngineListUpdater(EngineTable table);
	
	/**
	 * Merges bursts of samples into one viewer update: the first sample after an update schedules
	 * a run 300 ms later against the viewer's control, and samples arriving before that run are
	 * ignored because the flag is already set.
	 */
	private class TableUpdater implements Runnable, MetricSetListener {
		public TableUpdater(CheckboxTableViewer table) {
			_viewer = table;
		}
		
		public void run() {
			// The flag is cleared before updating, so a sample that arrives during the update
			// schedules another run instead of being dropped.
			_scheduled.set(false);
			_viewer.update(getEnabledConfigurations(), EngineTableProvider.UPDATING_PROPERTIES);
		}
		
		public void sampleAdded(IMetricSet metrics, ISample sample) {
			if( _scheduled.compareAndSet(false, true) )
				AsyncUpdater.delayedExecIfNotDisposed(_viewer.getControl(), _table_refresh_latency, this);
		}
		
		private final AtomicBoolean			_scheduled = new AtomicBoolean(false);
		private final CheckboxTableViewer	_viewer;
		private final Duration				_table_refresh_latency = new Duration(300, Duration.Unit.MILLISECONDS); 
	}
	
	private void configureTestListeners(EngineTable table) {
		// Register listener for live metrics
		_table_updater = new TableUpdater(table.getViewer());
		synchronized(MetricStorageService.getModificationLock()) {
			// Every engine in the test's engine definition is subscribed, skipping null entries;
			// the raw cast reads the list as metric-set definitions.
			for( EngineMetricSetDefinition engine_definition : (List<EngineMetricSetDefinition>) (List) _result.getDefinition().getEngineDefinition().getEngineList() )
				if( engine_definition != null )
					_live_service.subscribeTo(engine_definition.getSetId(), _table_updater);
		}
		
		// Register listener for engine changes
		_activation_listener = createEngineListUpdater(table);
		_config_manager.addListener(_activation_listener);
	}
	
	private void configureViewListeners(EngineTable table) {
		_selection_listener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				boolean have_selected_elements = !event.getSelection().isEmpty();
				table._view.hasElementsSelected(have_selected_elements);
			}
		};
		table.getViewer().addSelectionChangedListener(_selection_listener);
	}
	
	/**
	 * Shows the columns that the historical provider hides, then calls the base attachTo directly,
	 * because this class's override would register the listeners again. Subclasses then set the
	 * checked state and editability.
	 */
	protected void refreshView(EngineTable table) {
		// Configure table columns
		table._table_manager.getColumnManager().showColumns(EngineTableProvider.HIDEABLE_COLUMNS);
		
		// Refresh engine table
		super.attachTo(table);
		
		// Show everything based on the current engine state
		CheckboxTableViewer viewer = table.getViewer();
		updateCheckedState(viewer);
		
		// Set up view modifications
		boolean editable = allowViewModifications();
		// When modification is not allowed, every row is grayed and the same flag is passed for
		// both view settings.
		viewer.setAllGrayed(!editable);
		table._view.setModifiable(editable, editable);
	}
	
	abstract void updateCheckedState(CheckboxTableViewer viewer);
	
	protected abstract boolean allowViewModifications();
	
	protected EngineConfiguration[] getEnabledConfigurations() {
		// Returns the configuration of each monitor in the playback manager's list, in list order,
		// whether or not it is enabled; it supplies LoadtestDataProvider's rows and the rows that
		// TableUpdater refreshes.
		List<EngineMonitor>	monitors = new ArrayList<EngineMonitor>(_config_manager.getPlaybackManager().getEngineList());
		List<EngineConfiguration>	configurations = new ArrayList<EngineConfiguration>();
		for( EngineMonitor monitor : monitors )
			configurations.add(monitor.getConfiguration());
		return configurations.toArray(new EngineConfiguration[0]);
	}
	
	@Override
	public boolean isEngineEnabled(Object element) {
		return ((EngineConfiguration) element).isEnabled();
	}
	
	@Override
	public String getNameTooltip(Object element) {
		// Remote engines show their address and cloud engines their own tooltip; any other
		// configuration has no tooltip.
		if( element instanceof RemoteEngineConfiguration ) {
			return ((RemoteEngineConfiguration) element)._address.toString();
		} else if( element instanceof CloudEngineConfiguration ) {
			return ((CloudEngineConfiguration) element).getTooltip();
		} else {
			return null;
		}
	}
	
	@Override
	public IEditorInput getDiagnosticLog(Object element) {
		EngineConfiguration config = (EngineConfiguration) element;
		String engine_name = config.getEngineName();
		
		AbstractStreamProviderStorage storage;
		// A local engine's log is the application log file, so there is no input when the logger
		// has no file. Other engines need a monitor so their log can be fetched live, and without
		// one there is no input.
		if( config instanceof LocalEngineConfiguration ) {
			File	log_file = ((FileAndConsoleLogger)Debug.log).getLogFile();
			if( log_file == null )
				return null;
			storage = new DebugLogStorage(engine_name, new FileInputStreamProvider(log_file));
		} else {
			EngineMonitor monitor = config.getMonitor();
			if( monitor == null )
				return null;
			storage = new LiveEngineLogStorage(engine_name, monitor);
		}
		String name_tooltip = getNameTooltip(element);
		// The adapter gets the name tooltip when there is one, such as a remote address, and
		// otherwise the engine name.
		return new StorageInputAdapter(storage, name_tooltip != null ? name_tooltip : engine_name);
	}
	
	@Override
	public void attachTo(EngineTable table) {
		// configureTestListeners creates the table updater before registering the activation
		// listener, so the activation runnable can find the updater to subscribe new metric sets.
		configureTestListeners(table);
		configureViewListeners(table);
		refreshView(table);
	}
	
	@Override
	public void destroy(EngineTable table) {
		table.getViewer().removeSelectionChangedListener(_selection_listener);
	}
	
	@Override
	public void resetScheduled() {
		// Reverses configureTestListeners: the activation listener is removed first, then the
		// table updater is unsubscribed from the same set ids under the same lock.
		_config_manager.removeListener(_activation_listener);
		synchronized(MetricStorageService.getModificationLock()) {
			for( EngineMetricSetDefinition engine_definition : (List<EngineMetricSetDefinition>) (List) _result.getDefinition().getEngineDefinition().getEngineList() )
				if( engine_definition != null )
					_live_service.unsubscribeFrom(engine_definition.getSetId(), _table_updater);
		}
	}
}
