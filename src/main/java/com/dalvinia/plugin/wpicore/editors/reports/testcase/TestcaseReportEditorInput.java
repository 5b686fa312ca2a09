package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.util.Utils;

import org.eclipse.ui.IMemento;

/**
 * IEditorInput for a TestcaseReportEditor: the repository, the testcase and, for the report on one
 * replay, the name of the replay's testcase.
 */
public class TestcaseReportEditorInput extends BaseRepositoryInput
{
    private static final String TESTCASE_NAME_PROP = "testcase_name";
    private static final String REPLAY_NAME_PROP = "replay_name";

    /**
     * @param replay_name null for the report on the testcase itself
     */
    public TestcaseReportEditorInput(String repository_name, String testcase_name, String replay_name)
    {
        super(repository_name, replay_name == null ? testcase_name : testcase_name + ":" + replay_name);
        _properties.setString(TESTCASE_NAME_PROP, testcase_name);
        if (replay_name != null)
            _properties.setString(REPLAY_NAME_PROP, replay_name);
    }

    /** Initialize from the information saved in the memento. */
    public TestcaseReportEditorInput(IMemento memento)
    {
        super(memento);
    }

    public String getTestcaseName()
    {
        return _properties.getString(TESTCASE_NAME_PROP);
    }

    /**
     * @return the name of the replay's testcase, or null for the report on the testcase itself
     */
    public String getReplayName()
    {
        return _properties.getString(REPLAY_NAME_PROP, null);
    }

    public String getName()
    {
        return getReplayName() == null ? getTestcaseName() : getReplayName();
    }

    public String getToolTipText()
    {
        return TextFactory.getText("Testcase_Report") + " " + getName();
    }

    public String getFactoryId()
    {
        return TestcaseReportEditorInputFactory.ID;
    }

    /** Settings of the report kept in the preferences under this key. */
    public String getSettingsGeneralKey()
    {
        return "TestcaseReportEditor";
    }

    public boolean equals(Object object)
    {
        if (!(object instanceof TestcaseReportEditorInput))
            return false;
        TestcaseReportEditorInput that = (TestcaseReportEditorInput) object;
        return Utils.equal(getRepositoryName(), that.getRepositoryName())
            && Utils.equal(getTestcaseName(), that.getTestcaseName())
            && Utils.equal(getReplayName(), that.getReplayName());
    }

    public int hashCode()
    {
        return getClass().hashCode() ^ Utils.lookupHash(getRepositoryName()) ^ Utils.lookupHash(getTestcaseName());
    }
}
