package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * Factory for creating the BaselineReportEditorInput.
 * 
 */
public class BaselineReportEditorInputFactory extends BaseLoadtestInputFactory
{
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInputFactory";

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Create an input used to display a Baseline Report. */
    public BaselineReportEditorInput createInput(String loadtest_name,
        String repository_name)
    {
        // Used when a report is newly opened. Both names are passed through unchanged.
        return new BaselineReportEditorInput(loadtest_name, repository_name);
    }

    /** Do the work of reconstructing the editor-input from saved state. */
    public IAdaptable createElement(IMemento element_memento)
    {
        // Restore path: the ID from getFactoryId leads here, and the input rebuilds itself from
        // the memento.
        return new BaselineReportEditorInput(element_memento);
    }
}
