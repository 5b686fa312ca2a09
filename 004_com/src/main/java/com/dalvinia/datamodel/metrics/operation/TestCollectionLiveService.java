/*
 * Live service tied to one test result: it prepares a set map from the test's definition and
 * registers mergers that feed sets into their targets at live-merge priority. Subscribing or
 * unsubscribing by id also asks the test controller to refresh its live subscriptions, and a set
 * counts as subscribed if it has a direct listener or merges into a subscribed set.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MergerHandler;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;

/** Implementation of a LiveMetricService which applies data and metadata about a single test.
 */
public final class TestCollectionLiveService extends LiveMetricService
{
	public TestCollectionLiveService(LoadtestResult result)
	{
		_test = result;
		_live_sets = new MetricSetMap();
		_live_sets.prepareSets(_test.getDefinition());

		// The handler is kept so deactivate can switch these merge listeners off when another
		// service replaces this one.
		_merge_handler = MergeListener.registerListeners(SaveSchedulingPriority.LIVE_MERGE,MetricSetMerger.createMergers(_test.getDefinition(),_live_sets));
	}
	
	@Override
	public void subscribeTo(int set_id,MetricSetListener listener)
	{
		// Only the id overloads are overridden, so subscribing by definition goes through the base
		// class without a refresh request.
		super.subscribeTo(set_id,listener);
		
		LoadtestController controller = LoadtestController.getInstance();
		controller.requestLiveMetricSubscriptionRefresh();
	}
	
	@Override
	public void unsubscribeFrom(int set_id,MetricSetListener listener)
	{
		super.unsubscribeFrom(set_id,listener);
		
		LoadtestController controller = LoadtestController.getInstance();
		controller.requestLiveMetricSubscriptionRefresh();
	}
	
	@Override
	protected boolean isSubscribedTo(IMetricSet set)
	{
		for (MetricSetListener listener : set.getListeners())
		{
			if (listener instanceof MergeListener)
			{
				// Merge listeners are followed to their target set recursively: if set A merges
				// into B and B into C, A counts as subscribed once C has any listener that is not
				// a merge listener.
				if (isSubscribedTo(((MergeListener)listener).getMerger().getTargetSet()))
					return true;
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void deactivate()
	{
		_merge_handler.deactivateListeners();
		super.deactivate();
	}
	
	@Override
	public MetricSetMap getLiveSetMap()
	{
		return _live_sets;
	}
	
	public LoadtestResult getTest()
	{
		return _test;
	}
	
	/** Apply a limit on the number of samples stored for a set and its subsets. */
	public void applySampleLimitRecursive(MetricSetDefinition def,Integer limit)
	{
		IMetricSet set = getLiveSetMap().getSet(def.getSetId());
		if (set != null)
			set.setSampleWindowSize(limit);
		
		// Composite definitions are descended so every subset gets the same limit; subsets that
		// have no live set yet are skipped.
		if (def instanceof CompositeMetricSetDefinition)
		{
			CompositeMetricSetDefinition composite = (CompositeMetricSetDefinition)def;
			for (MetricSetDefinition child : composite.getSubsets())
			{
				applySampleLimitRecursive(child,limit);
			}
		}
	}
	
	private final MergerHandler _merge_handler;
	private final LoadtestResult _test;
	private final MetricSetMap _live_sets;
}
