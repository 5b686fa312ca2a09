/*
 * Supplies the name column's text: an account row shows the account name and an engine
 * configuration row shows its engine name.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.jface.viewers.SimpleCellLabelProvider;

class EngineElementNameLabelProvider extends SimpleCellLabelProvider {
	@Override
	public String getText(Object element) {
		if (element instanceof CloudAccountUsage) {
			return ((CloudAccountUsage) element).getName();
		}
		if (element instanceof EngineConfiguration) {
			return ((EngineConfiguration) element).getEngineName();
		}
		// Any other element gets no text.
		return null;
	}
}
