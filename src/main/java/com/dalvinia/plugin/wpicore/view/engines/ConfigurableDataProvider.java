/*
 * Engine data provider that shows every configuration from the manager and checks the enabled
 * ones. It allows the view to be modified and keeps the table current through a
 * ConfigurableEngineListUpdater.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import org.eclipse.jface.viewers.CheckboxTableViewer;

class ConfigurableDataProvider extends LiveDataProvider {
    public Object[] getElements() {
        // Returns every configuration, enabled or not; updateCheckedState marks only the enabled
        // ones.
        return _config_manager.getConfigurations();
    }
    
    void updateCheckedState(final CheckboxTableViewer viewer) {
        viewer.setCheckedElements(this.getEnabledConfigurations());
    }
    
    protected LiveEngineListUpdater createEngineListUpdater(final EngineTable table) {
        return new ConfigurableEngineListUpdater(table, this);
    }
    
    @Override
    protected boolean allowViewModifications() {
        return true;
    }
}
