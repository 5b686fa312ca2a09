/*
 * Implements the collection settings on top of a LoadProfile. The two error limits are read and
 * written on the profile itself. The two switches go to the MetricCollectionConfiguration taken
 * from the profile when the adapter is built, and after each switch change that configuration is
 * handed back through the profile's setter.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;

/**
 * Adapter implementation of MetricCollectionConfig to one that persists settings to an enclosing LoadProfile.
 *
 */
public class ProfileDataCollectionConfigurationAdapter implements DataCollectionConfiguration
{
	private final LoadProfile _profile;
	private final MetricCollectionConfiguration _metrics;

	//--------------------------------------------
	public ProfileDataCollectionConfigurationAdapter(LoadProfile profile)
	{//--------------------------------------------
		_profile = profile;
		// Fetched once and kept, so every switch read or write goes to this same object.
		_metrics = profile.getMetricCollectionConfig();
	}

	@Override
	public int getErrorDescriptionRecordingLimit()
	{
		return _profile.getMaxRecordedErrors();
	}

	@Override
	public void setErrorDescriptionRecordingLimit(int description_limit)
	{
		_profile.setMax_recorded_errors(description_limit);
	}

	@Override
	public int getErrorPageRecordingLimit()
	{
		return _profile.getMaxRecordedErrorPages();
	}

	@Override
	public void setErrorPageRecordingLimit(int page_limit)
	{
		_profile.setMax_recorded_error_pages(page_limit);
	}

	@Override
	public boolean isAllTransactionMetricsEnabled()
	{
		return _metrics.isAllTransactionMetricsEnabled();
	}

	@Override
	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_metrics.setAllTransactionMetricsEnabled(enabled);
		metricsChanged();
	}

	@Override
	public boolean isDetailedPageDurationsEnabled()
	{
		return _metrics.isDetailedPageDurationsEnabled();
	}

	@Override
	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_metrics.setDetailedPageDurationsEnabled(enabled);
		metricsChanged();
	}

	public void metricsChanged()
	{
		_profile.setMetricCollectionConfig(_metrics);
	}

	/**
	 * Changes made directly on the returned object reach the profile's setter only if
	 * metricsChanged is called afterwards.
	 */
	public MetricCollectionConfiguration getMetrics()
	{
		return _metrics;
	}
}
