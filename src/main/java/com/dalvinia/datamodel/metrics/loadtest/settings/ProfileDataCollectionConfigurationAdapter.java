/*
 * Exposes a LoadProfile as a DataCollectionConfiguration. The recording limits and the sample
 * period are read and written directly on the profile. The two switches go through a
 * MetricCollectionConfiguration taken from the profile in the constructor. Each switch change is
 * then handed back through metricsChanged.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.util.Duration;

/**
 * Reads and writes go straight through to the profile, with nothing cached but the metrics
 * configuration.
 */
public class ProfileDataCollectionConfigurationAdapter implements DataCollectionConfiguration
{
    public ProfileDataCollectionConfigurationAdapter(LoadProfile profile)
    {
        _profile = profile;
        // The two switch getters and setters all use this one object for the adapter's lifetime.
        _metrics = profile.getMetricCollectionConfig();
    }

    @Override
    public int getErrorDescriptionRecordingLimit()
    {
        return _profile.getMaxRecordedErrors();
    }

    @Override
    public void setErrorDescriptionRecordingLimit(int descriptions)
    {
        // The profile's getter and setter names differ in style, such as getMaxRecordedErrors and
        // setMax_recorded_errors, so both must be kept in step when renaming.
        _profile.setMax_recorded_errors(descriptions);
    }

    @Override
    public int getWarningDescriptionRecordingLimit()
    {
        return _profile.getMaxRecordedWarnings();
    }

    @Override
    public void setWarningDescriptionRecordingLimit(int warnings)
    {
        _profile.setMaxRecordedWarnings(warnings);
    }

    @Override
    public int getErrorPageRecordingLimit()
    {
        return _profile.getMaxRecordedErrorPages();
    }

    @Override
    public void setErrorPageRecordingLimit(int pages)
    {
        _profile.setMax_recorded_error_pages(pages);
    }

    @Override
    public boolean isAllTransactionMetricsEnabled()
    {
        return _metrics.isAllTransactionMetricsEnabled();
    }

    @Override
    public void setAllTransactionMetricsEnabled(boolean alltxn)
    {
        _metrics.setAllTransactionMetricsEnabled(alltxn);
        // Passes the modified object back to the profile through its setter, so the profile learns
        // of each switch change.
        metricsChanged();
    }

    @Override
    public boolean isDetailedPageDurationsEnabled()
    {
        return _metrics.isDetailedPageDurationsEnabled();
    }

    @Override
    public void setDetailedPageDurationsEnabled(boolean detailed)
    {
        _metrics.setDetailedPageDurationsEnabled(detailed);
        metricsChanged();
    }

    @Override
    public Duration getSampleCollectionPeriod()
    {
        return _profile.getSamplePeriodDuration();
    }

    @Override
    public void setSampleCollectionPeriod(Duration duration)
    {
        // The period is read with getSamplePeriodDuration but written with setSamplePeriod.
        _profile.setSamplePeriod(duration);
    }

    /**
     * Public so callers that change getMetrics() directly can push their changes to the profile in
     * the same way.
     */
    public void metricsChanged()
    {
        _profile.setMetricCollectionConfig(_metrics);
    }

    public MetricCollectionConfiguration getMetrics()
    {
        return _metrics;
    }

    private final LoadProfile _profile;
    private final MetricCollectionConfiguration _metrics;
}
