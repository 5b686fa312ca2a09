package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to track metric set updates. When a sample is added to one of the source
 * sets of its merger, this listener schedules itself with the metric storage service so the
 * merge runs as a locked metric event.
 */
public class MergeListener
extends LockedMetricEvent
implements MetricSetListener
{
	/**
	 * Creates a new MergeListener based on the specified merger. NOTE: The caller must explicitly
	 * call {@link #activateListeners()} to receive actual events.
	 *
	 * @param	priority
	 *			Priority used when scheduling this listener.
	 * @param	merger
	 *			Merger used by this listener.
	 */
	public MergeListener(SaveSchedulingPriority priority, MetricSetMerger merger)
	{
		super(priority);
		// A listener without a merger cannot run a merge, so construction fails right away.
		if (merger == null) throw new IllegalArgumentException();
		_merger = merger;
	}

	/**
	 * This method will activate the listener callback for all the source metric sets in the
	 * {@link MetricSetMerger} associated with this object.
	 */
	public void activateListeners()
	{
		// compareAndSet makes repeated calls do nothing, so the listener is never added to a
		// source set twice.
		if (_activated.compareAndSet(false, true))
		{
			for (IMetricSet set : _merger.getSourceSets())
			{
				set.addMetricSetListener(this);
			}
		}
	}

	/**
	 * This method will remove the listener callback for all the source metric sets in the
	 * {@link MetricSetMerger} associated with this object.
	 */
	void destroyListeners()
	{
		// Only an active listener removes itself. A second call, or a call before activation, does
		// nothing.
		if (_activated.compareAndSet(true, false))
		{
			for (IMetricSet set : _merger.getSourceSets())
			{
				set.removeMetricSetListener(this);
			}
		}
	}

	/**
	 * Returns the merger that this listener is following.
	 * @return Base merger object used with this listener.
	 */
	public MetricSetMerger getMerger()
	{
		return _merger;
	}

	public void sampleAdded(IMetricSet metrics, ISample sample)
	{
		// Many samples added in a row lead to a single scheduled merge until that merge starts
		// running.
		if (_merge_scheduled.compareAndSet(false, true))
		{
			MetricStorageService.schedule(this);
		}
	}

	@Override
	public void run()
	{
		// The flag is cleared before the merge runs. A sample added during the merge can then
		// schedule another run rather than being missed.
		_merge_scheduled.set(false);
		super.run();
	}

	@Override
	protected void runLocked()
	{
		super.runLocked();
		_merger.mergeSamples();
	}

	/**
	 * Calls {@link MetricSetMerger#removeSourceSet(MetricSetDefinition)} for the merger associated
	 * with this listener. If a set is returned by that method, the listener is removed from the
	 * set to prevent future events.
	 *
	 * @param	def
	 *			Definition to remove from the appropriate merger.
	 * @return	Metric data store being used by the definition being removed.
	 * @see		MetricSetMerger#removeSourceSet(MetricSetDefinition)
	 */
	IMetricSet removeSourceSet(MetricSetDefinition def)
	{
		IMetricSet removed = _merger.removeSourceSet(def);
		// The listener is detached only from the set that was actually removed from the merger.
		if (removed != null) removed.removeMetricSetListener(this);
		return removed;
	}

	/**
	 * Creates and activates listeners for specified group of mergers.
	 *
	 * @param	priority
	 *			Scheduling priority all listeners are tied to.
	 * @param	mergers
	 *			Mergers for which a listener will be created.
	 * @return	Handler holding the created listeners.
	 */
	public static MergerHandler registerListeners(SaveSchedulingPriority priority, List<MetricSetMerger> mergers)
	{
		// The handler's listeners receive events only once activateListeners has been called.
		MergerHandler handler = new MergerHandler(priority, mergers);
		handler.activateListeners();
		return handler;
	}

	/** Flag used to determine whether or not a merge is already scheduled. */
	private final AtomicBoolean _merge_scheduled = new AtomicBoolean(false);
	/** Flag used to determine whether or not the listener is registered with the source sets. */
	private final AtomicBoolean _activated = new AtomicBoolean(false);
	/** Merger processed based on notifications by this listener. */
	private final MetricSetMerger _merger;
}
