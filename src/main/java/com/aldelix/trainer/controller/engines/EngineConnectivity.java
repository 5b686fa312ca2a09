/*
 * Classifies each engine of a load test by connection health, using the engine errors recorded in
 * the test summary samples. Each level's localized text comes from TextFactory keys built from the
 * constant's name. analyzeConnectivity returns one status per engine definition, in list order.
 * getWorstConnectivityIn reduces those statuses to the most severe one by declaration order.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public enum EngineConnectivity {
	/**
	 * Declaration order is severity order, and getWorstConnectivityIn compares by it, so a new
	 * level must be placed at its severity.
	 */
	NORMAL, INTERMITTENT_ERRORS, FAILURE;
	
	public String toString()
		{ return TextFactory.getText("EngineConnectivity."+name()); }
	public String getWarningMessage () {
		return TextFactory.getText("EngineConnectivity."+name()+"_warning_message");
	}
	public String getWarningDescription () {
		return TextFactory.getText("EngineConnectivity."+name()+"_warning_description");
		
	}
	
	public static EngineConnectivity[] analyzeConnectivity (LoadtestResult result) {
		LoadtestResultDefinition definition = result.getDefinition();
		List<EngineMetricSetDefinition> engines = definition.getEngineDefinition().getEngineList();
		// An empty engine list yields an empty array, for which getWorstConnectivityIn reports
		// NORMAL.
		EngineConnectivity[] statuses = new EngineConnectivity[engines.size()];
		if (engines.isEmpty()) return statuses;
		
		Arrays.fill(statuses,NORMAL);
		
		TestSummaryMetricDefinition summary = definition.getTestSummaryDefinition();
		int error_list_id = summary.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
		// Without an error list metric, no errors can be found and every engine stays NORMAL. This
		// method only ever assigns NORMAL or FAILURE.
		if (error_list_id < 0)
			return statuses;

		/* Find all sample's with errors: */
		for (ISample sample : result.getMetricSetMap().getSet(summary.getSetId()).getSampleList()) {
			if (sample == null) continue;
			Collection errors = (Collection) sample.getMetric(error_list_id);
			if (errors == null) continue;
				
			/* Mark each playback engine named by an engine error as failed: */
			for (Object o : errors) {
				if (o instanceof EngineError) {
					ListIterator<EngineMetricSetDefinition> li = engines.listIterator();
					String err_name = ((EngineError)o).getEngineName();
					while (li.hasNext()) {
						if (!err_name.equals(li.next().getName())) continue;
						// The loop does not stop at the first match, so every engine definition
						// with the error's name is marked. previousIndex gives the position of the
						// element that next just returned.
						statuses[li.previousIndex()] = FAILURE;
					}
				}
			}
		}
		return statuses;
	}

	public static EngineConnectivity getWorstConnectivityIn (LoadtestResult result) {
		EngineConnectivity[] engines = analyzeConnectivity(result);
		EngineConnectivity worst = NORMAL;
		for (EngineConnectivity ec : engines) {
			if (ec.compareTo(worst) > 0)
				worst = ec;
		}
		return worst;
	}

}
