/*
 * Live service for one load test that owns its live set map, prepared from the test definition,
 * with merge listeners registered so mergers combine live sets into other sets. Subscription
 * changes also ask the load test controller to refresh live subscriptions, and deactivation
 * removes the merge listeners.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;

import java.util.List;

public final class TestCollectionLiveService extends LiveMetricService {

	private final MetricSetMap _live_sets;
	private final List<MergeListener> _listeners;
	private final LoadtestResult _test;

	public TestCollectionLiveService(LoadtestResult test) {
		_test = test;
		_live_sets = new MetricSetMap();
		_live_sets.prepareSets(_test.getDefinition());
		_listeners = MergeListener.registerListeners(SaveSchedulingPriority.LIVE_MERGE, MetricSetMerger
				.createMergers(_test.getDefinition(), _live_sets));
	}


	@Override
	public void subscribeTo(int setId, MetricSetListener listener) {
		super.subscribeTo(setId, listener);
		LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
	}


	@Override
	public void unsubscribeFrom(int setId, MetricSetListener listener) {
		super.unsubscribeFrom(setId, listener);
		LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
	}


	@Override
	protected boolean isSubscribedTo(MetricSet set) {
		// A set counts as subscribed if it has any non-merge listener, or a merge listener whose
		// target set is itself subscribed; set 3 feeding set 5 through a merger counts once set 5
		// has a plain listener.
		for (MetricSetListener listener : set.getListeners()) {
			if (!(listener instanceof MergeListener))
				return true;
			MetricSet merge_destination = ((MergeListener) listener).getMerger().getTargetSet();
			if (isSubscribedTo(merge_destination))
				return true;
		}
		return false;
	}


	@Override
	protected void deactivate() {
		// Merge listeners are destroyed before the base hook runs.
		MergeListener.destroyListeners(_listeners);
		super.deactivate();
	}

	@Override
	public MetricSetMap getLiveSetMap() {
		return _live_sets;
	}

	@Override
	public LoadtestResult getTest() {
		return _test;
	}
}
