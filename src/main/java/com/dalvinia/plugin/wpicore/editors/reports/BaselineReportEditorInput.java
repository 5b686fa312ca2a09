package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * IEditorInput for a BaselineReportEditor.
 * 
 */
public class BaselineReportEditorInput extends BaseLoadtestInput
{
    // ------------------------------------------------------------------------
    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /** Public constructor called by the plugin. */
    public BaselineReportEditorInput(String loadtest_name, String repository_name)
    {
        super(loadtest_name, repository_name);
    }

    /**
     * Initialize from the information stored on disk, known about in the memento.
     */
    public BaselineReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    // used to hold the name when the editor is closed
    public BaselineReportEditorInput(PropertyMap props)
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
        return BaselineReportEditorInputFactory.ID;
    }

    /** Identifier for default settings held in Preferences. */
    public String getSettingsGeneralKey()
    {
        // Key for default settings in Preferences. Changing it stops previously stored settings
        // from being found.
        return "BaselineReportEditor";
    }

    /** Tooltip for the tab. */
    public String getToolTipText()
    {
        String text = TextFactory.getText("BaslineReportEditorInput.title.tooltip")
            + " " + getLoadtestName();
        // _editor is null until an editor is attached. The cast assumes only BaselineReportEditor
        // uses this input.
        if ((_editor != null) && (!((BaselineReportEditor) _editor).isModifiable()))
        {
            text += "\n" + TextFactory.getText("ReadOnly1");
        }
        return text;
    }
}
