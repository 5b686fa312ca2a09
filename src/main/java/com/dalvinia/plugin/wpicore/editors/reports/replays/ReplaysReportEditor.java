package com.dalvinia.plugin.wpicore.editors.reports.replays;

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
 * Editor that shows the report comparing several replays.
 */
public class ReplaysReportEditor extends BaseRepositoryElementEditor
{
    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor";

    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        if (!(input instanceof ReplaysReportEditorInput))
            throw new PartInitException("Non replays report input: " + Utils.lookupClass(input));
        setSite(site);
        setInput(input);
        setPartName(TextFactory.getText("Replays_Report"));
        setTitleToolTip(input.getToolTipText());
    }

    /**
     * Finds each replay by its testcase's name and its own name; shows a message when one of them
     * is gone.
     */
    protected Control createControl(Composite parent, Repository repository)
    {
        ReplaysReportEditorInput input = (ReplaysReportEditorInput) getEditorInput();
        String[] testcase_names = input.getTestcaseNames();
        String[] replay_names = input.getReplayNames();
        int count = replay_names == null || testcase_names == null ? 0 : Math.min(replay_names.length, testcase_names.length);
        HTTPTestCaseReplay[] replays = new HTTPTestCaseReplay[count];
        for (int i = 0; i < count; i++)
        {
            HTTPTestCase testcase = null;
            for (HTTPTestCase tc : repository.getTestcaseList())
            {
                if (tc.getName().equals(testcase_names[i]))
                    testcase = tc;
            }
            replays[i] = testcase == null ? null : testcase.getReplay(replay_names[i]);
            if (replays[i] == null)
                return setNoDataMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found",
                    new Object[]{replay_names[i], repository.getFilePath()}));
        }

        _panel = new ReplaysReportEditorPanel(parent);
        _panel.setReplays(replays, input.getProperties());
        return _panel;
    }

    public void dispose()
    {
        if (_panel != null && !_panel.isDisposed())
            _panel.saveState(((ReplaysReportEditorInput) getEditorInput()).getProperties());
        _panel = null;
        super.dispose();
    }

    private ReplaysReportEditorPanel _panel;
}
