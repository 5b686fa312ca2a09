/*
 * Declares paired getters and setters for load-test data collection: switches for all-transaction
 * metrics and detailed page durations, limits on recorded error pages, error descriptions and
 * warning descriptions, and the sample collection period.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.util.Duration;

/**
 * Defines the controls over how LoadTest Metrics data is collected.
 */
public interface DataCollectionConfiguration
{
    public boolean isAllTransactionMetricsEnabled();

    public void setAllTransactionMetricsEnabled(boolean alltxn);

    public boolean isDetailedPageDurationsEnabled();

    public void setDetailedPageDurationsEnabled(boolean detailed);

    public int getErrorPageRecordingLimit();

    public void setErrorPageRecordingLimit(int pages);

    public int getErrorDescriptionRecordingLimit();

    public void setErrorDescriptionRecordingLimit(int descriptions);

    public int getWarningDescriptionRecordingLimit();

    public void setWarningDescriptionRecordingLimit(int descriptions);

    /**
     * The period is exchanged as a Duration, not a raw number.
     */
    public Duration getSampleCollectionPeriod();

    public void setSampleCollectionPeriod(Duration duration);
}
