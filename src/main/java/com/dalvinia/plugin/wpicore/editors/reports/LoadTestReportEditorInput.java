package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * Editor input for the load test report, named by test result and repository. It is rebuilt
 * through LoadTestReportEditorInputFactory.
 */
public class LoadTestReportEditorInput extends BaseTestResultInput
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /** Public constructor called by the plugin. */
    public LoadTestReportEditorInput(String loadtest_name, String repository_name)
    {
        super(loadtest_name, repository_name);
    }

    /**
     * Initialize from the information stored on disk, known about in the memento.
     */
    public LoadTestReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    // used to hold the name when the editor is closed
    public LoadTestReportEditorInput(PropertyMap props)
    {
        super(props);
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    /** Identifier for the factory. */
    public String getFactoryId()
    {
        // Saved mementos carry this ID. It leads back to the factory that rebuilds the input.
        return LoadTestReportEditorInputFactory.ID;
    }

    /** Identifier for default settings held in Preferences. */
    public String getSettingsGeneralKey()
    {
        // Key for default settings in Preferences. Changing it stops previously stored settings
        // from being found.
        return "LoadTestReportEditor";
    }

    /** Tooltip for the tab. */
    public String getToolTipText()
    {
        String text = TextFactory.getText("Load_Test_Report:") + " "
            + getTestResultName();
        // _editor is null until an editor is attached. The cast assumes only LoadTestReportEditor
        // uses this input.
        if ((_editor != null) && (!((LoadTestReportEditor) _editor).isModifiable()))
        {
            text += "\n" + TextFactory.getText("ReadOnly1");
        }
        return text;
    }
}
