/*
 * Implements every setting by forwarding to the SystemProperties object obtained when the instance
 * is created. No value is stored here, so reads always reflect what that object currently holds.
 * The property names differ from the interface names, so the mapping below is the point of this
 * class.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Duration;

/**
 * Default implementation of DataCollectionConfiguration using system properties.
 */
public class DefaultDataCollectionConfiguration implements DataCollectionConfiguration
{
    @Override
    public int getErrorDescriptionRecordingLimit()
    {
        // The error description limit maps to the general error recording limit.
        return _sysprops.getErrorRecordingLimit();
    }

    @Override
    public void setErrorDescriptionRecordingLimit(int descriptions)
    {
        _sysprops.setErrorRecordingLimit(descriptions);
    }

    @Override
    public int getWarningDescriptionRecordingLimit()
    {
        return _sysprops.getWarningRecordingLimit();
    }

    @Override
    public void setWarningDescriptionRecordingLimit(int descriptions)
    {
        _sysprops.setWarningRecordingLimit(descriptions);
    }

    @Override
    public int getErrorPageRecordingLimit()
    {
        // The error page limit maps to getErrorPageLimit and setErrorPageLimit.
        return _sysprops.getErrorPageLimit();
    }

    @Override
    public void setErrorPageRecordingLimit(int pages)
    {
        _sysprops.setErrorPageLimit(pages);
    }

    @Override
    public boolean isAllTransactionMetricsEnabled()
    {
        // The all-transaction switch maps to the transaction metric collection property.
        return _sysprops.isTransactionMetricCollectionEnabled();
    }

    @Override
    public void setAllTransactionMetricsEnabled(boolean alltxn)
    {
        _sysprops.setTransactionMetricCollectionEnabled(alltxn);
    }

    @Override
    public boolean isDetailedPageDurationsEnabled()
    {
        return _sysprops.isDetailedPageDurationCollectionEnabled();
    }

    @Override
    public void setDetailedPageDurationsEnabled(boolean detailed)
    {
        _sysprops.setDetailedPageDurationCollectionEnabled(detailed);
    }

    @Override
    public Duration getSampleCollectionPeriod()
    {
        // The collection period maps to the default sample period duration.
        return _sysprops.getDefaultSamplePeriodDuration();
    }

    @Override
    public void setSampleCollectionPeriod(Duration duration)
    {
        _sysprops.setDefaultSamplePeriodDuration(duration);
    }

    /**
     * The instance is fetched once, at construction.
     */
    private final SystemProperties _sysprops = SystemProperties.getInstance();
}
