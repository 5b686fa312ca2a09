/*
 * Supplies the editable table of live server monitor configurations held by the manager. The type
 * column switches a configuration between basic and advanced mode. Enabling a row runs in the
 * background while the row is grayed. A listener registered on attach keeps check states in step
 * with configuration changes, and detaching removes it and saves the configurations.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

class ConfigurableTableProvider extends LiveTableProvider
{
    /**
     * Created in attachTo and removed in detachFrom, so the two calls must pair up.
     */
    private ServerMonitorConfigurationListener _monitor_listener;

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.IServerTableProvider#getElements()
     */
    public Object[] getElements()
    {
        return _manager.getConfigurations().toArray(); 
    }


    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.IServerTableProvider#isModifiable()
     */
    public boolean isModifiable()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.LiveTableProvider#getCellModifier(com.dalvinia.plugin.wpicore.view.servers.ServerTable)
     */
    public ICellModifier getCellModifier(final ServerTable table_interface)
    {
        return new ICellModifier()
        {
            public boolean canModify(Object element, String property)
            {
                // Only the type column is editable, and only for configurations capable of
                // advanced mode.
                return "type".equals(property)
                    && ((ServerMonitorConfiguration) element).isAdvancedCapable();
            }

            public Object getValue(Object element, String property)
            {
                ServerMonitorConfiguration monitor = (ServerMonitorConfiguration) element;
                // Maps the mode to the editor index: 1 when the monitor type requires a license, 0
                // otherwise, matching the values modify accepts.
                if (monitor.getServerMonitorType().requiresLicense())
                {
                    return new Integer(1);
                }
                else
                {
                    return new Integer(0);
                }
            }

            public void modify(Object element, String property, Object value)
            {
                int update_severity = 0;

                // Selection can return a table item, which contains the actual object
                if (element instanceof TableItem)
                {
                    element = ((TableItem) element).getData();
                }

                // Check that the object is valid
                if (!(element instanceof ServerMonitorConfiguration))
                {
                    // Anything else, such as a null data object, leaves the model untouched and
                    // skips the refresh.
                    return;
                }

                // Process the value: 0 is basic mode, 1 is advanced mode
                if ((new Integer(0)).equals(value))
                {
                    ((ServerMonitorConfiguration) element).setAdvancedMode(false);
                }
                else if ((new Integer(1)).equals(value))
                {
                    ((ServerMonitorConfiguration) element).setAdvancedMode(true);
                    
                    update_severity |= 1;
            
                }

                // Refresh the items
                table_interface.refreshList();
            }
        };
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.LiveTableProvider#getCellEditors(com.dalvinia.plugin.wpicore.view.servers.ServerTable)
     */
    public CellEditor[] getCellEditors(final ServerTable table_interface)
    {
        // Create the array of cell editors; only the type column is editable
        CellEditor[] cell_editors = new CellEditor[ServerTable.COLUMN_PROPERTIES.length];
        // Index 2 is the type column; the other slots stay null, which JFace treats as having no
        // editor.
        cell_editors[2] = table_interface.getTypeEditor();
        return cell_editors;
    }
    

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.ServerTableProvider#attachTo(com.dalvinia.plugin.wpicore.view.servers.ServerTable)
     */
    public void attachTo(ServerTable table)
    {
        // The base class is attached first, then the synchronizer is registered with the manager.
        super.attachTo(table);
        _monitor_listener = new ConfigurationListSynchronizer(table);
        _manager.addListener(_monitor_listener);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.ServerTableProvider#detachFrom(com.dalvinia.plugin.wpicore.view.servers.ServerTable)
     */
    public void detachFrom(ServerTable table)
    {
        // Removes the listener before detaching the base class, then saves the configuration list,
        // so every detach persists the current configurations.
        _manager.removeListener(_monitor_listener);
        super.detachFrom(table);
        _manager.saveConfiguration();
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.LiveTableProvider#processEnableChangeRequest(com.dalvinia.plugin.wpicore.view.servers.ServerTable, java.lang.Object, boolean)
     */
    protected void processEnableChangeRequest(final ServerTable table, Object element, boolean enabled)
    {
        final ServerMonitorConfiguration config = (ServerMonitorConfiguration) element;
        if (!enabled)
        {
            // Disabling runs at once on the calling thread; only enabling goes to the background.
            config.disable();
            return;
        }
        final CheckboxTableViewer viewer = table.getViewer();
        // The row stays grayed until one of the callbacks below clears it on the UI thread.
        viewer.setGrayed(config, true);
        BackgroundConfigurationEnabler.backgroundEnableConfiguration(viewer.getControl(), new BackgroundMonitorEnableRequest()
            {
                public ServerMonitorConfiguration getConfiguration()
                {
                    return config;
                }

                public void monitorEnabled()
                {
                    viewer.setGrayed(config, false);
                }

                public void monitorEnableFailed(final String message, Exception x)
                {
                    MessageDialog.openError(
                        viewer.getControl().getShell(),
                        TextFactory.getText("ServerTable.error_title"),
                        message);
                    // Resets the checkbox to the configuration's actual enabled state, undoing the
                    // user's check when enabling failed.
                    viewer.setChecked(config, config.isEnabled());
                    viewer.setGrayed(config, false);
                }
            });
    }
    
    private class ConfigurationListSynchronizer implements ServerMonitorConfigurationListener
    {
        ConfigurationListSynchronizer(ServerTable table)
        {
            _table = table;
        }
        
        final ServerTable _table;

        private void async(Runnable runnable)
        {
            // Every viewer update from a listener callback goes through this helper, keyed on the
            // viewer's control.
            AsyncUpdater.asyncIfNotDisposed(_table.getViewer().getControl(), runnable);
        }
        /* (non-Javadoc)
         * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationAdded(com.dalvinia.servers.ServerMonitorConfiguration)
         */
        public void configurationAdded(ServerMonitorConfiguration configuration)
        {
            async(new Runnable()
                {
                    public void run()
                    {
                    }
                });

        }

        /* (non-Javadoc)
         * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationRemoved(com.dalvinia.servers.ServerMonitorConfiguration)
         */
        public void configurationRemoved(ServerMonitorConfiguration configuration)
        {
            async(new Runnable()
                {
                    public void run()
                    {
                    }
                });
        }

        /* (non-Javadoc)
         * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationStateChanged(com.dalvinia.servers.ServerMonitorConfiguration)
         */
        public void configurationStateChanged(final ServerMonitorConfiguration config)
        {
            async(new Runnable()
                {
                    public void run()
                    {
                        // Mirrors the configuration's enabled state in the checkbox and redraws
                        // the charts.
                        _table.getViewer().setChecked(config, config.isEnabled());
                        _table._view.replotCharts();
                    }
                });
            // Runs at once on the notifying thread, not inside the posted runnable.
            ConfigurableTableProvider.this.attachCellUpdateListener(config);
        }
    }

}
