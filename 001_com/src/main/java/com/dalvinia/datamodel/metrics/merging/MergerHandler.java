/*
 * Wraps each MetricSetMerger in a MergeListener that shares one save priority, and reacts to
 * engines being forcibly disabled. activateListeners starts the merge listeners and registers an
 * engine listener with EngineConfigurationManager; deactivateListeners undoes both. When a
 * disabled engine has a metric set definition, an EngineFailureEvent is scheduled on
 * MetricStorageService at the merge priority. When that event runs, it drops the engine's test
 * summary set and every subset beneath it from all listeners.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * MergerHandler
 * 
 */
public class MergerHandler
	{

	/**
	 * Scheduled once per forcibly disabled engine; the base runLocked is called before the
	 * engine's sets are unsubscribed.
	 */
	class EngineFailureEvent extends LockedMetricEvent
		{
		private final EngineMetricSetDefinition _engine_definition;

		public EngineFailureEvent(EngineMetricSetDefinition def)
			{
			super(_merge_priority);
			_engine_definition = def;
			}

		@Override
		protected void runLocked()
			{
			super.runLocked();
			unsubscribeSetDef(_engine_definition.getTestSummaryDefinition());
			}

		/**
		 * Walks the definition tree depth-first: the set itself is removed from every listener,
		 * then each subset of a composite definition, recursively.
		 */
		private void unsubscribeSetDef(MetricSetDefinition def)
			{
			for(MergeListener listener : _listeners)
				{
				listener.removeSourceSet(def);
				}
			if(def instanceof CompositeMetricSetDefinition)
				{
				for(MetricSetDefinition child : ((CompositeMetricSetDefinition) def).getSubsets())
					{
					unsubscribeSetDef(child);
					}
				}
			}
		}

	/**
	 * Shared with each EngineFailureEvent, so failure handling is scheduled at the same priority
	 * the merge listeners were given.
	 */
	final SaveSchedulingPriority _merge_priority;

	final List<MergeListener> _listeners;

	/**
	 * One listener per merger, in the order of the merger list; the list itself is read only here
	 * and not kept.
	 */
	MergerHandler(final SaveSchedulingPriority priority, final List<MetricSetMerger> mergers)
		{
		_listeners = new ArrayList<>(mergers.size());
		for(MetricSetMerger merger : mergers)
			_listeners.add(new MergeListener(priority, merger));
		this._merge_priority = priority;
		}

	void activateListeners()
		{
		for(MergeListener listener : _listeners)
			listener.activateListeners();
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
		}

	public void deactivateListeners()
		{
		// The engine listener is removed first, so no further failure events are scheduled for
		// listeners that are about to be destroyed.
		EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
		for(MergeListener listener : _listeners)
			listener.destroyListeners();
		}

	private final EngineActivationListener _engine_listener = new EngineActivationListener()
	{
		@Override
		public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e)
		{
		// A disabled engine without a metric set definition has no sets to drop, so nothing is
		// scheduled.
		if(definition == null)
		    return;
		MetricStorageService.schedule(new EngineFailureEvent(definition));
		}

		// The remaining callbacks do nothing; only forced disabling affects merging.
		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration config)
		{
		}

		@Override
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e)
		{
		}

		@Override
		public void engineConfigurationRemoved(EngineConfiguration config)
		{
		}

		@Override
		public void engineConfigurationAdded(EngineConfiguration config)
		{
		}

		@Override
		public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
		{
		}

		@Override
		public void engineActivationStateChanged(EngineConfiguration config)
		{
		}
	};

	}
