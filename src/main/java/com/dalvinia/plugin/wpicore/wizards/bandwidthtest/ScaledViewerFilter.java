package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

abstract class ScaledViewerFilter implements TransactionFilter {
	public abstract int getMetric(HttpTransaction t);

	public abstract boolean compareToScalar(int val);

	/**
	 * The default data for a ScaledViewerFilter is not set until the filter controls have interpreted the user
	 * interface component for the viewer controls.
	 */
	public boolean select(HttpTransaction t) {
		// The result depends on _scalar, which stays 0 until a ScalarRule seeds it from its
		// spinner config.
		return compareToScalar(getMetric(t));
	}

	// #region Data
	int _scalar;
	// #end-region
}
