package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains metric set map for Statistics stored during a load test run. Provides ability to
 * subscribe/unsubscribe to updates of statistical data series.
 */
public abstract class LiveMetricService {
	/**
	 * Constructor. Only package visible.
	 */
	LiveMetricService() {
	}

	/**
	 * Subclass home for test.
	 */
	public abstract LoadtestResult getTest();

	/**
	 * Subclass home for metric set map.
	 */
	public abstract MetricSetMap getLiveSetMap();

	/**
	 * Routine for determine the period in between samples while a test is running.
	 */
	public Duration getSamplePeriod() {
		return SystemProperties.getInstance().getTestStatsSamplePeriod();
	}

	/**
	 * Starts statistics processing for specified definition.
	 */
	public void subscribeTo(int set_id, MetricSetListener listener) {
		// A set is created on its first subscription and stays in the map; later subscribers only
		// attach a listener. An id without a definition throws IllegalArgumentException.
		synchronized (MetricStorageService.getModificationLock()) {
			// check if metric set already exists (lazy allocate)
			MetricSetMap livemap = getLiveSetMap();
			IMetricSet metrics = livemap.getSet(set_id);
			if (metrics != null) {
				metrics.addMetricSetListener(listener);
				return;
			}

			// look up definition in the test
			MetricSetDefinition definition = getTest().getDefinition()
					.findDefinition(set_id);

			if (definition == null) {
				throw new IllegalArgumentException("No definition for set "
						+ set_id);
			}

			// establish collector
			metrics = new MetricSet(definition);
			livemap.putSet(set_id, metrics);
			metrics.addMetricSetListener(listener);
		}
	}

	/**
	 * Ends statistics processing for specified definition.
	 */
	public void unsubscribeFrom(int set_id, MetricSetListener listener) {
		synchronized (MetricStorageService.getModificationLock()) {
			// check if metric set exists
			MetricSetMap livemap = getLiveSetMap();
			IMetricSet metrics = livemap.getSet(set_id);
			// Unknown set ids are ignored. The set remains in the map after its last listener is
			// removed.
			if (metrics != null)
				metrics.removeMetricSetListener(listener);
		}
	}

	/**
	 * True if subscribed to specified metric set.
	 */
	protected boolean isSubscribedTo(IMetricSet set) {
		return set.hasListeners();
	}

	/**
	 * Ids of all metric sets with at least one listener.
	 */
	public Collection<Integer> getSubscribedSetIds() {
		List<Integer> results = new LinkedList<Integer>();
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap map = getLiveSetMap();
			// Ids are gathered from the highest index down, so the result is in descending order.
			// Empty slots are skipped.
			for (int set = map.getNumberOfSets() - 1; set >= 0; set--) {
				IMetricSet ms = map.getSet(set);
				if (ms == null)
					continue;
				if (isSubscribedTo(ms)) {
					results.add(set);
				}
			}
		}
		return results;
	}

	/**
	 * Activates this as the live service.
	 */
	public void activate() {
		setService(this);
	}

	/**
	 * Acquires the current active service, lazy creating one as required.
	 */
	public static LiveMetricService getActiveInstance() {
		synchronized (MetricStorageService.getModificationLock()) {
			// Lazy creation: after reset() the next call builds a fresh ConfigurableLiveService.
			if (_active_service == null) {
				_active_service = new ConfigurableLiveService();
			}
			return _active_service;
		}
	}

	/**
	 * Resets the active service to default.
	 */
	public static void reset() {
		setService(null);
	}

	/**
	 * Sets the active service.
	 */
	private static void setService(LiveMetricService service) {
		synchronized (MetricStorageService.getModificationLock()) {
			// Setting the current service again does nothing. Otherwise the previous service is
			// deactivated before being replaced, and null leaves none active until
			// getActiveInstance.
			if (_active_service == service)
				return;
			if (_active_service != null)
				_active_service.deactivate();
			_active_service = service;
		}
	}

	/**
	 * Callback used to support the service as its been deactivated.
	 */
	protected void deactivate() {
	}

	private static LiveMetricService _active_service = null;
}
