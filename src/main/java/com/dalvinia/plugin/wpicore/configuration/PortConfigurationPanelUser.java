package com.dalvinia.plugin.wpicore.configuration;

/**
 * The dialog or page that holds a PortConfigurationPanel, told when the user switches manual
 * port configuration on or off and whether the ports entered are valid.
 */
public interface PortConfigurationPanelUser
{
    public void manualConfigSelected(boolean selected);

    public void portsChanged(boolean validPorts);
}
