package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.util.Utils;

import java.util.Arrays;

import org.eclipse.ui.IMemento;

/**
 * IEditorInput for a ReplaysReportEditor: the repository and, for each compared replay, its
 * testcase's name and the name of the replay's own testcase (parallel arrays).
 */
public class ReplaysReportEditorInput extends BaseRepositoryInput
{
    private static final String TESTCASE_NAMES_PROP = "testcase_names";
    private static final String REPLAY_NAMES_PROP = "replay_names";

    public ReplaysReportEditorInput(String repository_name, String[] testcase_names, String[] replay_names)
    {
        super(repository_name, replay_names == null ? null : String.join(",", replay_names));
        if (testcase_names != null)
            _properties.setStringArray(TESTCASE_NAMES_PROP, testcase_names);
        if (replay_names != null)
            _properties.setStringArray(REPLAY_NAMES_PROP, replay_names);
    }

    /** Initialize from the information saved in the memento. */
    public ReplaysReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    public String[] getTestcaseNames()
    {
        return _properties.getStringArray(TESTCASE_NAMES_PROP, null);
    }

    public String[] getReplayNames()
    {
        return _properties.getStringArray(REPLAY_NAMES_PROP, null);
    }

    public String getToolTipText()
    {
        return TextFactory.getText("Replays_Report") + " " + getName();
    }

    public String getFactoryId()
    {
        return ReplaysReportEditorInputFactory.ID;
    }

    /** Settings of the report kept in the preferences under this key. */
    public String getSettingsGeneralKey()
    {
        return "ReplaysReportEditor";
    }

    public boolean equals(Object object)
    {
        if (!(object instanceof ReplaysReportEditorInput))
            return false;
        ReplaysReportEditorInput that = (ReplaysReportEditorInput) object;
        return Utils.equal(getRepositoryName(), that.getRepositoryName())
            && Arrays.equals(getTestcaseNames(), that.getTestcaseNames())
            && Arrays.equals(getReplayNames(), that.getReplayNames());
    }

    public int hashCode()
    {
        return getClass().hashCode() ^ Utils.lookupHash(getRepositoryName()) ^ Arrays.hashCode(getReplayNames());
    }
}
