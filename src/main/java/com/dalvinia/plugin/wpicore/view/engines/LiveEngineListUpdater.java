/*
 * Keeps a live engine table in step with engine activation changes. Each activation callback
 * becomes a runnable posted against the table control unless the control is disposed. The runnable
 * updates the engine's checked state and row, then subscribes the provider's table updater to the
 * engine's active metric set. All other configuration manager callbacks are ignored, and
 * subclasses can supply a different runnable through getActivationUpdater.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Control;

class LiveEngineListUpdater implements EngineActivationListener {
	protected final EngineTable			_table;
	protected final LiveDataProvider	_data_provider;
	
	LiveEngineListUpdater(EngineTable table, LiveDataProvider data_provider) {
		_table = table;
		_data_provider = data_provider;
	}
	
	protected Control getControl() {
		return _table._table_manager.getViewer().getControl();
	}
	
	protected void asyncIfNotDisposed(Runnable r) {
		AsyncUpdater.asyncIfNotDisposed(getControl(), r);
	}
	
	class EngineActivationUpdater implements Runnable {
		final EngineConfiguration _config;
		
		EngineActivationUpdater(EngineConfiguration config) {
			_config = config;
		}
		
		public void run() {
			CheckboxTableViewer viewer = _table.getViewer();
			// The checkbox mirrors whether the engine is enabled, and the row is refreshed for all
			// column properties.
			viewer.setChecked(_config, _config.isEnabled());
			viewer.update(_config, EngineTableProvider.COLUMN_PROPERTIES);
			
			EngineMonitor monitor = _config.getMonitor();
			// The volatile field is read once into a local so the null check and the subscription
			// use the same updater.
			MetricSetListener table_updater = _data_provider._table_updater;
			if( monitor != null ) {
				if( table_updater != null )
					synchronized(MetricStorageService.getModificationLock()) {
						EngineMetricSetDefinition engine_definition = monitor.getActiveEngineDefinitions();
						// Subscribing here lets samples from the engine's currently active metric
						// set also trigger table refreshes; the lock matches the one held in
						// LiveDataProvider's subscription code.
						if( engine_definition != null )
							_data_provider._live_service.subscribeTo(engine_definition.getSetId(), table_updater);
					}
			}
		}
	}
	
	protected EngineActivationUpdater getActivationUpdater(EngineConfiguration config) {
		return new EngineActivationUpdater(config);
	}
	
	public void engineActivationStateChanged(EngineConfiguration config) {
		// The work is posted through asyncIfNotDisposed against the table control rather than
		// touching the viewer inside the callback.
		asyncIfNotDisposed(getActivationUpdater(config));
	}

	public void engineConfigurationAdded(EngineConfiguration config) { /* NOOP */ }

	public void engineConfigurationRemoved(EngineConfiguration config) { /* NOOP */ }

	public void engineAutoActivationFailed(EngineConfiguration config, Exception e) { /* NOOP */ }

	public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definitions, Exception e) { /* NOOP */ }

	public void engineConfigurationStateChanged(CloudEngineConfiguration config) { /* NOOP */ }

	public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) { /* NOOP */ }
}
