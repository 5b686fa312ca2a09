package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * Factory for creating the LoadTestReportEditorInput.
 * 
 */
public class LoadTestReportEditorInputFactory extends BaseTestResultInputFactory
{
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInputFactory";

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Create an input used to display a Load Test Report. */
    public LoadTestReportEditorInput createInput(String testresult_name,
        String repository_name)
    {
        // Used when a report is newly opened. Both names are passed through unchanged.
        return new LoadTestReportEditorInput(testresult_name, repository_name);
    }

    /** Do the work of reconstructing the editor-input from saved state. */
    public IAdaptable createElement(IMemento memento)
    {
        // Restore path: the ID from getFactoryId leads here, and the input rebuilds itself from
        // the memento.
        return new LoadTestReportEditorInput(memento);
    }
}
