/*
 * Implements the collection settings by passing each get and set straight to the SystemProperties
 * object obtained once at construction, so the values are kept wherever that object keeps them.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.SystemProperties;

/**
 * Default implementation of the Metric Collection Configuration
 *
 */
public class DefaultDataCollectionConfiguration implements DataCollectionConfiguration
{
	@Override
	public int getErrorDescriptionRecordingLimit()
	{
		// The description limit is stored under SystemProperties' error recording limit, and the
		// page limit below is stored under its error page limit.
		return _sysprops.getErrorRecordingLimit();
	}

	@Override
	public void setErrorDescriptionRecordingLimit(int description_limit)
	{
		_sysprops.setErrorRecordingLimit(description_limit);
	}

	@Override
	public int getErrorPageRecordingLimit()
	{
		return _sysprops.getErrorPageLimit();
	}

	@Override
	public void setErrorPageRecordingLimit(int page_limit)
	{
		_sysprops.setErrorPageLimit(page_limit);
	}

	@Override
	public boolean isAllTransactionMetricsEnabled()
	{
		return _sysprops.isTransactionMetricCollectionEnabled();
	}

	@Override
	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_sysprops.setTransactionMetricCollectionEnabled(enabled);
	}

	@Override
	public boolean isDetailedPageDurationsEnabled()
	{
		return _sysprops.isDetailedPageDurationCollectionEnabled();
	}

	@Override
	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_sysprops.setDetailedPageDurationCollectionEnabled(enabled);
	}

	private final SystemProperties _sysprops = SystemProperties.getInstance();
}
