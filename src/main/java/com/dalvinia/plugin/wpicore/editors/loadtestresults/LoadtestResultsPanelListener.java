package com.dalvinia.plugin.wpicore.editors.loadtestresults;

/**
 * Told when the user asks the load test results panel for the report or the properties.
 */
public interface LoadtestResultsPanelListener {

    public void showReport();

    public void editProperties();
}
