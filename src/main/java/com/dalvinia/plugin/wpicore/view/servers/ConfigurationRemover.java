/*
 * Button action that removes every selected server monitor configuration from the table's manager;
 * it is available whenever the selection is not empty.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class ConfigurationRemover extends ServerSelectionHelper
{
    ConfigurationRemover(Button button, ServerTable table)
    {
        super(button, table);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.view.servers.ServerSelectionHelper#canOperateOnSelection()
     */
    @Override
    protected boolean canOperateOnSelection()
    {
        return !getSelection().isEmpty();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        ServerMonitorConfigurationManager monitor_manager = _table.getMonitorManager();
        // Each element is cast without a check, so the selection must hold only server monitor
        // configurations; removal goes through the manager, not the viewer.
        for (Object element : getSelection().toArray())
        {
            monitor_manager.removeConfiguration((ServerMonitorConfiguration) element);
        }
    }
}
