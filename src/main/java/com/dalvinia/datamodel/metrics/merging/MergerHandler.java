/*
 * Owns one MergeListener per merger, all sharing one scheduling priority, and switches them on and
 * off together. Activation registers each listener with its source sets and subscribes to engine
 * configuration events; deactivation undoes both. When an engine is forcibly disabled, a locked
 * event is scheduled that removes that engine's test summary set, and each subset if it is
 * composite, from every listener's merger, so later merges stop reading it.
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

public class MergerHandler
{
	/**
	 * Listeners are only created here; activateListeners must be called, as registerListeners
	 * does, before any merge can be scheduled.
	 */
	MergerHandler(SaveSchedulingPriority priority, List<MetricSetMerger> mergers)
	{
		_listeners = new ArrayList<MergeListener>(mergers.size());
		for (MetricSetMerger merger : mergers)
		{
			_listeners.add(new MergeListener(priority, merger));
		}
		_merge_priority = priority;
	}
	final SaveSchedulingPriority _merge_priority;
	final List<MergeListener> _listeners;

	class EngineFailureEvent
	extends LockedMetricEvent
	{
		private final EngineMetricSetDefinition _engine_definition;

		public EngineFailureEvent(EngineMetricSetDefinition def)
		{
			// Takes the enclosing handler's priority, so the removal is scheduled at the same
			// priority as the merges.
			super(_merge_priority);
			_engine_definition = def;
		}

		@Override
		protected void runLocked()
		{
			super.runLocked();
			unsubscribeSetDef(_engine_definition.getTestSummaryDefinition());
		}
		private void unsubscribeSetDef(MetricSetDefinition def)
		{
			// Removes the set from every merge listener, then does the same for each subset
			// of a composite definition.
			for (MergeListener listener : _listeners)
			{
				listener.removeSourceSet(def);
			}
			// Recursion reaches nested composites at any depth; removeSourceSet only detaches a
			// listener when its merger actually returns a set.
			if (def instanceof CompositeMetricSetDefinition)
			{
				for (MetricSetDefinition child : ((CompositeMetricSetDefinition)def).getSubsets())
				{
					unsubscribeSetDef(child);
				}
			}
		}
	}

	void activateListeners()
	{
		for (MergeListener listener : _listeners)
		{
			listener.activateListeners();
		}
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
	}

	public void deactivateListeners()
	{
		// The engine listener is removed before the source listeners, so this handler schedules no
		// further failure events during teardown; events already scheduled can still run.
		EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
		for (MergeListener listener : _listeners)
		{
			listener.destroyListeners();
		}
	}

	private final EngineActivationListener _engine_listener =
	new EngineActivationListener()
	{
		public void engineConfigurationAdded(EngineConfiguration config)
		{
			// Nothing to do.
		}
		public void engineConfigurationStateChanged(CloudEngineConfiguration config)
		{
			// Nothing to do.
		}
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e)
		{
			// Nothing to do.
		}
		public void engineActivationStateChanged(EngineConfiguration config)
		{
			// Nothing to do.
		}
		public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
		{
			// Nothing to do.
		}
		public void engineConfigurationRemoved(EngineConfiguration config)
		{
			// Nothing to do.
		}
		/**
		 * Schedules removal of the disabled engine's sets from all listeners so merges
		 * no longer use engines that are no longer running.
		 */
		public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception t)
		{
			// A null definition leaves nothing to unsubscribe; otherwise the removal runs later as
			// a locked event through the storage service, like the merges themselves.
			if (definition == null) return;
			MetricStorageService.schedule(new EngineFailureEvent(definition));
		}
	};
}
