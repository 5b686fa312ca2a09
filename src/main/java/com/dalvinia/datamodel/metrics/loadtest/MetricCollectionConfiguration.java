package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;

/**
 * This class is used by various execution wrapper implementations to configure which metrics are collected.
 */
public class MetricCollectionConfiguration implements Serializable, Cloneable
{

	/**
	 * A shallow copy is enough because every field is a primitive boolean, so the clone shares no
	 * state. The checked exception cannot occur while the class implements Cloneable.
	 */
	@Override
	public MetricCollectionConfiguration clone()
	{
		MetricCollectionConfiguration clone_mcc;
		try {
			clone_mcc = (MetricCollectionConfiguration) super.clone();
		}
		catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
		return clone_mcc;
	}

	/**
	 * Returns <code>true</code> if metrics should be collected for the specified HTTP transaction.
	 *
	 * @param profile_entry	the {@link LoadProfileEntry} for the testcase to determine if transaction metrics should be collected
	 * @param page			the page within the testcase to determine if transaction metrics should be collected
	 * @param txn			the HTTP transaction to determine if transaction metrics should be collected
	 * @return <code>true</code> if metrics should be collected for the specified HTTP transaction
	 */
	public boolean isTransactionMetricsEnabled(LoadProfileEntry profile_entry, WebPage page, HttpTransaction txn) {
		// The arguments are ignored, so every transaction gets the same answer as
		// isAllTransactionMetricsEnabled().
		return _collect_all_transactions;
	}

	/**
	 * Returns <code>true</code> if metrics should be collected for all HTTP transactions.
	 *
	 * @return <code>true</code> if metrics should be collected for all HTTP transactions
	 */
	public boolean isAllTransactionMetricsEnabled() {
		return _collect_all_transactions;
	}

	/**
	 * Enables or disables metrics from all transactions.
	 *
	 * @param alltxn whether metrics should be collected for all HTTP transactions
	 */
	public void setAllTransactionMetricsEnabled(boolean alltxn) {
		_collect_all_transactions = alltxn;
	}

	/**
	 * Returns <code>true</code> if standard deviation metrics should be collected.
	 * @return <code>true</code> if standard deviation metrics should be collected
	 */
	public boolean isStandardDeviationMetricsEnabled() {
		return _collect_standard_deviations;
	}

	public void setStandardDeviationMetricsEnabled(boolean sdev) {
		_collect_standard_deviations = sdev;
	}

	/**
	 * Returns <code>true</code> if detailed page durations should be collected
	 * @return <code>true</code> if detailed page durations should be collected
	 */
	public boolean isDetailedPageDurationsEnabled() {
		return _collect_detailed_page_durations;
	}

	public void setDetailedPageDurationsEnabled(boolean detailed) {
		_collect_detailed_page_durations = detailed;
	}
	
	/**
	 * Returns <code>true</code> if metrics should only include network bandwidth metrics
	 * @return <code>true</code> if metrics should only include network bandwidth metrics
	 */
	public boolean isBandwidthMetricsOnly() {
		return _bandwidth_metrics_only;
	}

	/**
	 * Sets whether metrics should be collected only for network bandwidth metrics
	 * @param bonly the input flag saying to collect only bandwidth metrics
	 */
	public void setBandwidthMetricsOnly(boolean bonly) {
		_bandwidth_metrics_only = bonly;
	}

	/**
	 * A plain new instance collects everything: transactions, deviations and detailed durations,
	 * and it is not bandwidth-only.
	 */
	private boolean _collect_all_transactions = true;
	private boolean _collect_standard_deviations = true;
	private boolean _collect_detailed_page_durations = true;
	private boolean _bandwidth_metrics_only = false;

	/**
	 * Keep this value unchanged so that previously serialized configurations can still be read.
	 */
	private static final long serialVersionUID = 1630101509226195270L;

	/**
	 * Creates a default collection configuration to be used by execution wrappers.
	 *
	 * @return a default collection configuration to be used by execution wrappers
	 */
	public static MetricCollectionConfiguration createDefaultCollectionConfiguration() {
		// Bandwidth-only stays false here. Only the three collection flags come from the system
		// properties.
		SystemProperties sysprops = SystemProperties.getInstance();

		MetricCollectionConfiguration mcc = new MetricCollectionConfiguration();
		mcc.setAllTransactionMetricsEnabled(sysprops.isTransactionMetricCollectionEnabled());
		mcc.setStandardDeviationMetricsEnabled(sysprops.isStandardDeviationCollectionEnabled());
		mcc.setDetailedPageDurationsEnabled(sysprops.isDetailedPageDurationCollectionEnabled());
		return mcc;
    }
    
	/**
	 * Creates a default collection configuration for running bandwidth tests of a Loadtest.
	 *
	 * @return a collection configuration to run a bandwidth test of a Loadtest
	 */
	public static MetricCollectionConfiguration createBandwidthTestCollectionConfiguration() {
		// Transaction metrics are already suppressed by bandwidth-only. The flag is also cleared
		// so isAllTransactionMetricsEnabled() reports the same thing.
		MetricCollectionConfiguration mcc = new MetricCollectionConfiguration();
		mcc.setBandwidthMetricsOnly(true);
		mcc.setAllTransactionMetricsEnabled(false);
		mcc.setStandardDeviationMetricsEnabled(false);
		mcc.setDetailedPageDurationsEnabled(false);
		return mcc;
	}
}
