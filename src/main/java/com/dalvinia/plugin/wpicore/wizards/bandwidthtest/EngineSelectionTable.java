/*
 * Base for an engine table that owns a viewer for the owner page. Subclasses add and remove
 * configurations, report how many engines are requested, and adjust that total to a chosen count.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

abstract class EngineSelectionTable {
	protected final LoadConfigurationSetupPage _owner;

	EngineSelectionTable(LoadConfigurationSetupPage owner_page) {
		// The owner page is required, because subclasses reach shared page state through it.
		Assert.isNotNull(owner_page);
		_owner = owner_page;
	}
	public abstract void addEngine(EngineConfiguration cloud_config);
	public abstract void removeEngine(EngineConfiguration cloud_config);
	/**
	 * Subclasses return how much of the chosen count they did not apply.
	 */
	public abstract int setSelectionCount(int chosen_engine_count);
	public abstract int countRequestedEngines();
	/**
	 * Gets the control that represents this engine section's engine table.
	 * 
	 * @return a control
	 */
	protected abstract Viewer getViewer();
}
