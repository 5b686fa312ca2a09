package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

/**
* Listens for changes in loadtest, run or page selection
*
*/
public interface TestItemChooserListener {
	/** Called when test level summary is selected */
	void summarySelected();

	/**
	* Called when a profile entry is selected
	*
	* @param	entry
	*/
	void profileEntrySelected(ProfileEntryMetricSetDefinition entry);

	/** Called when a page is selected in a test run. */
	void pageSelected(PageMetricSetDefinition page);

	/** Called when a URL for the current page is selected. */
	void transactionSelected(TransactionMetricSetDefinition transaction);

	/** Called when the a server is selected within a test */
	void serverSelected(ServerMetricDefinition server);

	/** Called when an engine is selected within the session */
	void engineSelected(EngineMetricSetDefinition engine);
}
