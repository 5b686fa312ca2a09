/*
 * Notified of each active live service change, with null after reset.
 */
package com.dalvinia.datamodel.metrics.operation;

public interface ServiceChangeListener {

	void serviceChanged(LiveMetricService to);
}
