package com.dalvinia.plugin.wpicore.widgets.datasources;

/**
 * Told when the field chosen in a DataFieldSelector changes.
 */
public interface DataFieldListener
{
    public void fieldSelectionChanged(DataFieldSelector selector);
}
