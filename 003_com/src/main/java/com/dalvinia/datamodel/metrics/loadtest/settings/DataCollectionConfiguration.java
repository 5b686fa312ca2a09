/*
 * Defines the collection settings as getter and setter pairs: two switches, for transaction
 * metrics and detailed page durations, and two recording limits, for error pages and error
 * descriptions.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

/**
 * Look up table of software-based collection settings
 *
 */
public interface DataCollectionConfiguration
{
	public boolean isAllTransactionMetricsEnabled();
	public void setAllTransactionMetricsEnabled(boolean enabled);

	public boolean isDetailedPageDurationsEnabled();
	public void setDetailedPageDurationsEnabled(boolean enabled);

	public int getErrorPageRecordingLimit();
	public void setErrorPageRecordingLimit(int page_limit);

	public int getErrorDescriptionRecordingLimit();
	public void setErrorDescriptionRecordingLimit(int description_limit);
}
