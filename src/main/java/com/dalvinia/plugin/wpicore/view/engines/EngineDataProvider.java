/*
 * Supplies rows, cell text, activity colour index, tooltips and diagnostic logs for the engine
 * table, so the same table can show different data sets. EngineTableProvider holds one provider at
 * a time: it calls destroy on the old one before attachTo on the new one.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.ui.IEditorInput;

abstract class EngineDataProvider {
	protected final LoadtestResult _result;

	protected EngineDataProvider(LoadtestResult result) {
		_result = result;
	}

	public abstract MetricSetMap getMetricSetMap();
	public abstract String getText(Object row_object, int column);
	public abstract int lookupActivityIndex(Object row_object);
	public abstract Object[] getElements();
	/**
	 * The default attach just hands the current elements to the table manager as its input.
	 */
	public void attachTo(EngineTable table) {
		table._table_manager.setInput(getElements());
	}
	/**
	 * Resets the periodic update schedule
	 */
	public void resetScheduled() {
	}
	public abstract void destroy(EngineTable table);
	public abstract boolean isEngineEnabled(Object row_object);
	public abstract String getNameTooltip(Object row_object);
	public abstract IEditorInput getDiagnosticLog(Object row_object);	
}
