package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Editor that shows the report on a testcase, or on one of its replays. It closes when the testcase
 * is removed from its repository.
 */
public class TestcaseReportEditor extends BaseRepositoryElementEditor
{
    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor";

    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        if (!(input instanceof TestcaseReportEditorInput))
            throw new PartInitException("Non testcase report input: " + Utils.lookupClass(input));
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    protected Control createControl(Composite parent, Repository repository)
    {
        TestcaseReportEditorInput input = (TestcaseReportEditorInput) getEditorInput();
        HTTPTestCase testcase = findTestcase(repository, input.getTestcaseName());
        if (testcase == null)
            return setNoDataMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found",
                new Object[]{input.getTestcaseName(), repository.getFilePath()}));
        HTTPTestCaseReplay replay = null;
        if (input.getReplayName() != null)
        {
            replay = testcase.getReplay(input.getReplayName());
            if (replay == null)
                return setNoDataMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found",
                    new Object[]{input.getReplayName(), repository.getFilePath()}));
        }

        closeWhenItemRemoved(repository, testcase);

        _panel = new TestcaseReportEditorPanel(parent);
        _panel.setTestcase(testcase, replay, input.getProperties());
        return _panel;
    }

    static HTTPTestCase findTestcase(Repository repository, String name)
    {
        for (HTTPTestCase testcase : repository.getTestcaseList())
        {
            if (testcase.getName().equals(name))
                return testcase;
        }
        return null;
    }

    public void dispose()
    {
        if (_panel != null && !_panel.isDisposed())
            _panel.saveState(((TestcaseReportEditorInput) getEditorInput()).getProperties());
        _panel = null;
        super.dispose();
    }

    private TestcaseReportEditorPanel _panel;
}
