/*
 * Live provider for a running load test: its rows are the configurations of every monitor in the
 * playback list, all shown checked, and the view is read-only. Refreshing also selects the view's
 * show-live button, and activation changes are handled by the base LiveEngineListUpdater.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import org.eclipse.jface.viewers.CheckboxTableViewer;

public class LoadtestDataProvider extends LiveDataProvider {
	LoadtestDataProvider() {
		// Nothing to initialize
	}
	
	@Override
	protected LiveEngineListUpdater createEngineListUpdater(EngineTable table) {
		return new LiveEngineListUpdater(table, this);
	}
	
	@Override
	void updateCheckedState(CheckboxTableViewer viewer) {
		viewer.setAllChecked(true);
	}

	@Override
	public Object[] getElements() {
		return getEnabledConfigurations();
	}
	
	@Override
	protected boolean allowViewModifications() {
		return false;
	}
	
	@Override
	protected void refreshView(EngineTable table) {
		super.refreshView(table);
		
		table._view._show_live_button.setSelection(true);
	}
}
