package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

/**
 * Maintains a temporary metric set map for storing live statistics.
 * 
 */
public final class ConfigurableLiveService extends LiveMetricService {
	/**
	 * Constructor.
	 */
	ConfigurableLiveService() {
		// The live test takes its start time from the moment the service is constructed.
		_test = new LoadtestResult(new LoadtestResultDefinition(), null, null);
		_test.setName("Live test data"); //TODO: localize
		_test.setStartTime(System.currentTimeMillis());
		// The live sample window is never below 100 samples, whatever live chart sample count is
		// configured.
		getLiveSetMap().setSampleWindowSize(Math.max(100, SystemProperties.getInstance().getLiveChartSamples()));
	}

	/**
	 * Live stats map.
	 */
	@Override
	public MetricSetMap getLiveSetMap() {
		return _test.getMetricSetMap();
	}

	@Override
	public LoadtestResult getTest() {
		return _test;
	}

	/**
	 * Acquires the active service, making this the active service on request.
	 */
	private static ConfigurableLiveService lookupInstance(boolean activate_new) {
		ConfigurableLiveService service;
		synchronized (MetricStorageService.getModificationLock()) {
			LiveMetricService currentservice = getActiveInstance();
			// An active configurable service is reused. Otherwise a new one is built, and it
			// becomes active only when requested. getActiveInstance creates a configurable service
			// when none exists, so this branch runs only while another service type is active.
			if (getActiveInstance() instanceof ConfigurableLiveService) {
				service = (ConfigurableLiveService) currentservice;
			} else {
				service = new ConfigurableLiveService();
				if (activate_new)
					service.activate();
			}
		}
		return service;
	}

	/**
	 * Activate and return service for current UI configuration. Consumers
	 * <b>must</b> call LiveMetricService.unsubscribeFrom() when no longer using
	 * this service.
	 */
	public static ConfigurableLiveService activateInstance() {
		return lookupInstance(true);
	}

	/**
	 * Creates a service for current UI configuration. Consumers <b>must</b>
	 * call activateInstance() in order to get updates.
	 */
	public static ConfigurableLiveService createConfigurableService() {
		return lookupInstance(false);
	}

	private final LoadtestResult _test;
}
