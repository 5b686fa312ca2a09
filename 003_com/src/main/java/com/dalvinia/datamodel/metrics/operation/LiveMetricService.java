/*
 * Base for the service that keeps live metric sets for a running load test and lets listeners
 * subscribe to them by set id. Subclasses supply the test and the live set map, and subscribing
 * creates a missing live set from the test's definition on first use. One active instance is held
 * statically, created lazily on request and replaced through activate or reset, which deactivate
 * the old one and tell ServiceChangeListeners. Map changes and the swap of the active instance
 * happen under MetricStorageService's modification lock.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class LiveMetricService {

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	LiveMetricService() {
	}

	public abstract LoadtestResult getTest();
	public abstract MetricSetMap getLiveSetMap();

	@SuppressWarnings("static-method")
	public Duration getSamplePeriod() {
		return SystemProperties.getInstance().getTestStatsSamplePeriod();
	}

	public void subscribeTo(int setId, MetricSetListener listener) {
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap live_sets = getLiveSetMap();
			MetricSet set = live_sets.getSet(setId);
			if (set != null) {
				set.addMetricSetListener(listener);
			} else {
				// No live set yet: create it from the test definition and store it before
				// attaching; an unknown id throws.
				MetricSetDefinition msd = getTest().getDefinition().findDefinition(setId);
				if (msd == null)
					throw new IllegalArgumentException("No definition for set " + setId);
				set = new MetricSet(msd);
				live_sets.putSet(setId, set);
				set.addMetricSetListener(listener);
			}
		}
	}

	public void unsubscribeFrom(int setId, MetricSetListener listener) {
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSet set = getLiveSetMap().getSet(setId);
			if (set != null) {
				set.removeMetricSetListener(listener);
			}
		}
	}

	protected boolean isSubscribedTo(MetricSet set) {
		return set.hasListeners();
	}

	/**
	 * @return ids of the live sets that have subscribers, highest id first
	 */
	public Collection<Integer> getSubscribedSetIds() {
		List<Integer> set_ids = new LinkedList<Integer>();
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap sets = getLiveSetMap();
			// Visits ids from getNumberOfSets() - 1 down to 0, giving the highest-first order;
			// with three sets where 0 and 2 have subscribers the result is [2, 0].
			for (int id = sets.getNumberOfSets() - 1; id >= 0; id--) {
				MetricSet set = sets.getSet(id);
				if (set != null && isSubscribedTo(set))
					set_ids.add(id);
			}
		}
		return set_ids;
	}

	public void activate() {
		setService(this);
	}

	public static LiveMetricService getActiveInstance() {
		synchronized (MetricStorageService.getModificationLock()) {
			if (_active_service == null)
				_active_service = new ConfigurableLiveService();
			return _active_service;
		}
	}

	public static void reset() {
		setService(null);
	}

	private static void setService(LiveMetricService service) {
		synchronized (MetricStorageService.getModificationLock()) {
			// Setting the instance that is already active returns early, so neither deactivate nor
			// the listeners are called.
			if (_active_service == service) {
				return;
			}
			if (_active_service != null)
				_active_service.deactivate();
			_active_service = service;
		}
		_listener.serviceChanged(service);
	}

	/**
	 * Inheritors may override this; overrides should call this implementation.
	 */
	protected void deactivate() {
	}

	private static final MethodDispatcher _service_change_listeners =
			new ConcurrentMethodDispatcher(ServiceChangeListener.class);
	private static final ServiceChangeListener _listener = (ServiceChangeListener) MethodDispatcher
			.getImplementation(LiveMetricService._service_change_listeners);

	private static LiveMetricService _active_service = null;

}
