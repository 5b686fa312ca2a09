/*
 * Mirrors configuration-manager events into the engine table. Each callback queues its table
 * change through asyncIfNotDisposed instead of touching the table on the calling thread. Additions
 * and removals add and remove table items, a state change refreshes only the status columns, and
 * each activation update also rebuilds the view's charts.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.util.DetailedError;

class ConfigurableEngineListUpdater extends LiveEngineListUpdater {
    ConfigurableEngineListUpdater(final EngineTable table, final LiveDataProvider provider) {
        super(table, provider);
    }

    protected EngineActivationUpdater getActivationUpdater(final EngineConfiguration engine) {
        return new EngineActivationUpdater(engine) {
            public void run() {
                super.run();
                // The charts are rebuilt after the inherited activation update has run.
                _table._view.rebuildCharts();
            }
        };
    }

    public void engineConfigurationAdded(final EngineConfiguration config) {
        this.asyncIfNotDisposed(new Runnable() {
            public void run() {
                // The false flag is passed unchanged to the table manager's addItem.
                _table._table_manager.addItem(config, false);
            }
        });
    }

    public void engineConfigurationRemoved(final EngineConfiguration config) {
        this.asyncIfNotDisposed(new Runnable() {
            public void run() {
                _table._table_manager.removeItem(config);
            }
        });
    }

    public void engineAutoActivationFailed(final EngineConfiguration config, final Exception ex) {
        this.asyncIfNotDisposed(new Runnable() {
            public void run() {
                // The row is always refreshed, but an error dialog appears only for cloud
                // configurations, named by the engine's name.
                _table._table_manager.updateItem(config);
                
                if (config instanceof CloudEngineConfiguration) {
                    final DetailedError detailedError = EnginesView.connectionError(ex, config.getEngineName());
                    EnginesView.submitError(getControl().getShell(), detailedError);
                }
            }
        });
    }

    public void engineConfigurationStateChanged(final CloudEngineConfiguration config) {
        this.asyncIfNotDisposed(new Runnable() {
            public void run() {
                // Only the status properties are updated, so the rest of the row is not redrawn.
                _table._table_manager.getViewer().update(config, EngineTableProvider.STATUS_UPDATE_PROPERTIES);
            }
        });
    }
    
}
