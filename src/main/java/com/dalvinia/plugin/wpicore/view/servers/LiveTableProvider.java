/*
 * Supplies the rows, cell text, tooltips and diagnostic logs for a table of server monitor
 * configurations, whose metric columns show values from each monitor's latest live sample.
 * Attaching to a table requests a background operation from the configuration manager, creates a
 * cell updater and subscribes it to the current metric set of each enabled monitor, and registers
 * a resubscriber with the monitor manager. Detaching undoes the subscriptions and the listener,
 * and completeDetachment releases the background operation. New samples schedule at most one
 * delayed viewer refresh at a time, and definition changes resubscribe the updater and schedule
 * one chart replot. Both inner listeners check that they are still the provider's current instance
 * before acting.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.trainer.controller.engines.EngineVersion;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;

abstract class LiveTableProvider extends ServerTableProvider
{
	/**
	 * Delay before a scheduled refresh runs, so samples that arrive within these 400 ms after the
	 * first one share a single viewer update.
	 */
	final static Duration _cell_update_refresh_latency = new Duration( 400L, Duration.Unit.MILLISECONDS );

	protected final ServerMonitorConfigurationManager _manager;
	protected final LiveMetricService _metric_service;
	/**
	 * Null while not attached. The listeners compare themselves with this field to tell whether
	 * they are still current; it is volatile so that clearing it in detachFrom is seen by
	 * callbacks on other threads.
	 */
	volatile TableCellUpdater _cell_updater;
	SetDefinitionResubscriber _resubscriber;

	protected LiveTableProvider()
	{
		this( ServerMonitorConfigurationManager.INSTANCE );
	};

	protected LiveTableProvider( final ServerMonitorConfigurationManager manager )
	{
		// Binds the provider to the live service that is active at construction, and it stays
		// bound to it; sampleDefinitionChangeReceived ignores changes once another service is
		// active.
		this( manager.getMonitorManager().getActiveService(), manager );
	}

	protected LiveTableProvider( final LiveMetricService service,
		final ServerMonitorConfigurationManager manager )
	{
		super( service.getTest() );
		_metric_service = service;
		_manager = manager;
	}

	@Override
	public boolean areStatisticsVisible()
	{
		return true;
	}

	@Override
	public int lookupActivityId( final Object obj )
	{
		return _manager.getMonitorManager().lookupActiveHostIndexFor( (ServerMonitorConfiguration)obj );
	}

	@Override
	public boolean isElementEnabled( final Object obj )
	{
		return ((ServerMonitorConfiguration)obj).isEnabled();
	}

	@Override
	public MetricSetMap getMetricSetMap()
	{
		return _metric_service.getLiveSetMap();
	}

	@Override
	public String getText( final Object obj, final int column_index )
	{
		final ServerMonitorConfiguration config = (ServerMonitorConfiguration)obj;

		PredefinedMetricDefinition column_definition = null;

		// Columns 0 to 2 and 7 come straight from the configuration, and the rest map through
		// COLUMN_DEFINITIONS: for example, column 4 gives MEMORY_PCT, while column 8 or higher
		// gives null.
		switch( column_index )
		{
			case 0:
				return config.getHost();

			case 1:
				return "";

			case 2:
				return config.getServerMonitorType().toLocalizedString();

			case 7:
			{
				String vers = null;
				if( config instanceof RemoteAgentServerMonitorConfiguration )
				{
					final EngineVersion version = ((RemoteAgentServerMonitorConfiguration)config).getVersion();
					if( version != null )
						vers = version.getFullVersion();
				}

				return vers;
			}

			default:
			{
				if( column_index < COLUMN_DEFINITIONS.length )
					column_definition = COLUMN_DEFINITIONS[ column_index ];
			}
		}

		if( column_definition == null )
			return null;

		ServerMonitor monitor = null;

		if( config.isEnabled() )
			monitor = config.getMonitor();

		if( monitor == null )
			return null;

		Object metric = null;

		// Reads the definitions, the set and the last sample under the monitor's model lock, so
		// the definition index matches the layout of the sample it is applied to.
		synchronized( monitor.getModelModificationLock() )
		{
			final ServerMetricDefinition def = monitor.getCurrentDefinitions();

			int defn_index = -1;
			IMetricSet set = null;
			if( def != null )
			{
				set = getMetricSetMap().getSet( def.getSetId() );
				defn_index = def.findDefinitionIndex( column_definition );
			}

			ISample smpl = null;
			if( set != null )
				smpl = set.getLastSample();

			// The metric is read only when the column's definition is present in the current set
			// and a sample exists; otherwise it stays null.
			if( defn_index >= 0 && smpl != null )
				metric = smpl.getMetric( defn_index );
		}

		// The renderer also receives null when there is no sample or definition yet, so it decides
		// how an empty cell looks.
		return column_definition.getRenderer().render( metric, PlainContext.INSTANCE );
	}

	@Override
	public void attachTo( final ServerTable target )
	{
		super.attachTo( target );

		// Paired with releaseBackgroundOperation in completeDetachment, not in detachFrom.
		_manager.requestBackgroundOperation( this );

		// Must be assigned before the loop below, because attachCellUpdateListener does nothing
		// while _cell_updater is null.
		_cell_updater = new TableCellUpdater( target );

		// listen for set changes
		_resubscriber = new SetDefinitionResubscriber( target );
		_manager.getMonitorManager().addListener( _resubscriber );

		for( Object elem : getElements() )
			attachCellUpdateListener( (ServerMonitorConfiguration)elem );
	}

	@Override
	public void detachFrom( final ServerTable target )
	{
		for( Object elem : getElements() )
			detachCellUpdateListener( (ServerMonitorConfiguration)elem );

		// Clearing both fields makes any listener still subscribed remove itself on its next
		// sample, and makes pending refreshes and replots skip their work.
		_manager.getMonitorManager().removeListener( _resubscriber );
		_resubscriber = null;
		_cell_updater = null;

		super.detachFrom( target );
	}

	protected void attachCellUpdateListener( final ServerMonitorConfiguration options )
	{
		// Reads the volatile field once, so the null check and the subscription use the same
		// instance.
		final TableCellUpdater listener = _cell_updater;
		if( listener != null && options.isEnabled() )
		{
			final ServerMonitor monitor = options.getMonitor();
			if( monitor == null )
				return;

			synchronized( monitor.getModelModificationLock() )
			{
				final ServerMetricDefinition defs = monitor.getCurrentDefinitions();
				if( defs != null )
					_metric_service.subscribeTo( defs.getSetId(), listener );
			}
		}
	}

	/**
	 * Unsubscribes from the monitor's current set id. An updater still subscribed to another set
	 * removes itself on that set's next sample once it is no longer current.
	 */
	protected void detachCellUpdateListener( final ServerMonitorConfiguration options )
	{
		final TableCellUpdater listener = _cell_updater;
		if( listener != null && options.isEnabled() )
		{
			final ServerMonitor monitor = options.getMonitor();
			if( monitor == null )
				return;

			synchronized( monitor.getModelModificationLock() )
			{
				final ServerMetricDefinition defs = monitor.getCurrentDefinitions();
				if( defs != null )
					_metric_service.unsubscribeFrom( defs.getSetId(), listener );
			}
		}
	}

	@Override
	public void completeDetachment()
	{
		// Releases the background operation requested in attachTo.
		_manager.releaseBackgroundOperation( this );

		super.completeDetachment();
	}

	@Override
	public String getTooltip( final Object obj, final int columnIndex )
	{
		final ServerMonitorConfiguration config = (ServerMonitorConfiguration)obj;

		String tooltip = null;
		if( config.isEnabled() )
		{
			final ServerMonitor mntr = config.getMonitor();
			if( mntr != null )
				tooltip = mntr.getLastError();
		}

		// resort to what to connect to (hostname) as default tooltip
		if( tooltip == null && columnIndex == 0 )
		{
			tooltip = getNameTooltip( config );
		}

		return tooltip;
	}

	/**
	 * Gives the agent address for remote agent monitors, the URL for HTTP monitors, and the host
	 * name otherwise.
	 */
	String getNameTooltip( final ServerMonitorConfiguration config )
	{
		String tooltip = null;
		if( config instanceof RemoteAgentServerMonitorConfiguration )
			tooltip = ( (RemoteAgentServerMonitorConfiguration)config ).getAddress().toString();
		else if( config instanceof HttpServerMonitorConfiguration )
			tooltip = ( (HttpServerMonitorConfiguration)config ).getUrl().toString();
		else
			tooltip = config.getHost();

		return tooltip;
	}

	@Override
	public IEditorInput getDiagnosticLog( final Object obj )
	{
		// Only enabled remote agent configurations have a log. Its title is the agent address,
		// falling back to the host when the address text is null.
		if( ! (obj instanceof RemoteAgentServerMonitorConfiguration) )
			return null;

		final RemoteAgentServerMonitorConfiguration config = (RemoteAgentServerMonitorConfiguration)obj;
		if( ! config.isEnabled() )
			return null;

		final String host = config.getHost();

		String address = getNameTooltip( config );
		if( address == null )
			address = host;

		return new StorageInputAdapter(
			new LiveAgentLogStorage( host, config ),
			address
		);
	}

	/**
	 * Indexed by column number. The first three entries are null because those columns are filled
	 * from the configuration, and there is no entry for column 7 or higher.
	 */
	static private PredefinedMetricDefinition[] COLUMN_DEFINITIONS = {
		null, // hostname
		null, // status
		null, // monitor type
		PredefinedMetricDefinition.CPU_PCT,
		PredefinedMetricDefinition.MEMORY_PCT,
		PredefinedMetricDefinition.DISK_PCT_IOTIME,
		PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC
	};

	/**
	 *
	 * Listens for new samples and notifies table viewer to update
	 */
	private class TableCellUpdater implements MetricSetListener, Runnable
	{
		/**
		 * True from the moment a refresh is scheduled until run starts, so a burst of samples
		 * leads to one viewer update.
		 */
		private final AtomicBoolean _refresh_scheduled = new AtomicBoolean();
		final CheckboxTableViewer _viewer;

		TableCellUpdater( final ServerTable target )
		{
			_viewer = target.getViewer();
		}

		@Override
		public void run()
		{
			// clear the flag so that sampleAdded can schedule the next refresh
			_refresh_scheduled.set( false );

			// Skips the update if the provider has been detached or this updater has been replaced
			// since scheduling.
			if( LiveTableProvider.this._cell_updater == this )
				_viewer.update( getElements(), ServerTable.REFRESH_COLUMNS );
		}

		@Override
		public void sampleAdded( final IMetricSet source, final ISample smpl )
		{
			// A stale updater unsubscribes from the set that called it, so sets subscribed before
			// detachment stop calling it.
			if( LiveTableProvider.this._cell_updater != this )
			{
				source.removeMetricSetListener( this );
				return;
			}

			// schedule cell update on the widget thread if not scheduled yet
			if( _refresh_scheduled.compareAndSet( false, true ) )
				AsyncUpdater.delayedExecIfNotDisposed(
					_viewer.getControl(), _cell_update_refresh_latency, this
				);
		}
	}

	/**
	 *
	 * Listens for sample definition changes, resubscribes the cell updater and rebuilds the
	 * charts
	 */
	private class SetDefinitionResubscriber implements ServerMonitorListener, Runnable
	{
		/**
		 * Coalesces replots the same way _refresh_scheduled does in TableCellUpdater.
		 */
		private final AtomicBoolean _refresh_scheduled = new AtomicBoolean();
		private final ServersView _view;

		SetDefinitionResubscriber( final ServerTable target )
		{
			_view = target._view;
		}

		@Override
		public void activeServiceChanged( final ServerMonitorManager mgr ) { /* ignore */ }

		@Override
		public void run()
		{
			_refresh_scheduled.set( false );

			if( LiveTableProvider.this._resubscriber == this )
				_view.replotCharts();
		}

		@Override
		public void sampleDefinitionChangeReceived( final ServerMonitor mntr )
		{
			// short-circuit, if active service already changed
			if( LiveMetricService.getActiveInstance() != LiveTableProvider.this._metric_service )
				return;

			final ServerMetricDefinition defs = mntr.getCurrentDefinitions();
			final TableCellUpdater listener = LiveTableProvider.this._cell_updater;
			// Subscribes the current updater to the monitor's new set id, so samples from the new
			// definitions also refresh the cells.
			if( defs != null && listener != null )
			{
				LiveTableProvider.this._metric_service.subscribeTo(
						defs.getSetId(), listener
				);
			}

			// rebuild charts on UI thread
			final Composite comp = _view._graph_parent;
			// A replot is scheduled only when a graph parent exists and none is already pending;
			// run clears the flag before replotting.
			if( comp != null && _refresh_scheduled.compareAndSet( false, true ) )
				AsyncUpdater.asyncIfNotDisposed(
						comp, this
				);
		}
	}
}
