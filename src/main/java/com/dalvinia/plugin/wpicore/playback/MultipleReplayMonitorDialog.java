/*
 * Shows a dialog that follows a multiple replay controller's progress and stores the latest test
 * case and count strings. Listener callbacks push updates to the labels through AsyncUpdater.
 * Building the dialog area later seeds the labels from those stored strings. OK stays disabled
 * until the finished event enables it, and pressing OK then opens the replays report. Cancel stops
 * the controller but keeps the dialog open, and closing the window both unregisters the dialog and
 * cancels the controller.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

/**
 * Monitors a multiple replay controller in a dialog while the replays are in progress.
 */
public class MultipleReplayMonitorDialog
    extends TitleAreaDialog
    implements MultipleReplayListener
{
    /**
     * Create the monitor.
     * @param shell The associated shell.
     * @param controller : Replay controller monitor
     */
    public MultipleReplayMonitorDialog(Shell shell, MultipleReplayController controller) {
        super(shell);
        _controller = controller;
        // The dialog registers at construction, before any widgets exist, which is why the
        // callbacks also keep the display strings in fields.
        _controller.addMultipleReplayListener(this);
    }


    /** Set title and message, and disable OK until the replays finish */
    protected Control createContents(Composite parent)
    {
        // The super call creates the button bar, so getButton below can only find OK after this
        // returns.
        Control c = super.createContents(parent);

        this.setTitle(com.aldelix.util.TextFactory.getText("MultipleReplayMonitor.title"));
        setMessage(com.aldelix.util.TextFactory.getText("MultipleReplayMonitor.prompt"), IMessageProvider.INFORMATION);

        getButton(IDialogConstants.OK_ID).setEnabled(false);

        return c;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite dialogArea = (Composite) super.createDialogArea(parent);


        Composite top = new Composite(dialogArea, SWT.NONE);
        // Two columns, so each caption label is followed by its value label on the same row.
        top.setLayout(new GridLayout(2, false));

        Label label = new Label(top, SWT.NONE);
        label.setText(com.aldelix.util.TextFactory.getText("MultipleReplayMonitor.label.testcase"));

        _replay_testcase = new Label(top, SWT.NONE);
        // Uses the stored name, so a test case reported before the dialog area was built still
        // appears.
        _replay_testcase.setText(_testcase_display);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Reserves width because the initial text is only blank padding, which would otherwise
        // size the label too narrowly for real test case names.
        gd.widthHint = 250;
        _replay_testcase.setLayoutData(gd);

        label = new Label(top, SWT.NONE);
        label.setText(com.aldelix.util.TextFactory.getText("MultipleReplayMonitor.label.progress"));


        _replay_progress = new Label(top, SWT.NONE);
        _replay_progress.setText(_progress_display);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        _replay_progress.setLayoutData(gd);

        return dialogArea;
    }

    @Override
    protected void okPressed()
    {
        try {
            // A PartInitException is only logged, and the dialog still closes through
            // super.okPressed.
            EditorManager.getInstance ().openReplaysReportEditor(
                    _controller.getRepository(),
                    _controller.getReplays());
        }
        catch (PartInitException e) {
            Debug.log.out("MultipleReplayMonitorDialog.okPressed()", e);
        }

        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // The dialog does not close here; disabling Cancel stops repeat requests until the
        // finished event enables OK.
        _controller.cancel();
        getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window stops the controller and unregisters the dialog.
        _controller.removeMultipleReplayListener(this);
        // The dialog is unregistered before the cancel, so a finish event from that cancel no
        // longer reaches this dialog.
        _controller.cancel();
        super.handleShellCloseEvent();
    }

    /* (non-Javadoc)
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayStarted(int)
     */
    public void multipleReplayStarted(int max) {
        // For example, max 5 gives "0 of 5"; _total is kept so multipleReplayFinished can print
        // the final count against it.
        _progress_display = "0 of " + max ;
        AsyncUpdater.getInstance().updateLabel(_replay_progress, _progress_display);
        _total = max;
    }
    /* (non-Javadoc)
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayFinished(int, boolean, java.lang.Exception)
     */
    public void multipleReplayFinished(int completed, boolean manual_cancel, Exception error) {
        AsyncUpdater.getInstance().updateLabel(_replay_testcase, "");
        // After a cancel with 3 of 5 done, this shows "3 of 5".
        AsyncUpdater.getInstance().updateLabel(_replay_progress, completed + " of " + _total);

        _controller.removeMultipleReplayListener(this);
        Button button = getButton(IDialogConstants.OK_ID);
        AsyncUpdater.getInstance().updateEnabledState(button, true);
        button = getButton(IDialogConstants.CANCEL_ID);
        AsyncUpdater.getInstance().updateEnabledState(button, false);

        // Only validation failures are passed on for handling; other errors produce no message
        // here.
        if (error instanceof ReplayValidationFailure) {
            ReplayStatusCheck.handleError((ReplayValidationFailure)error);
        }
    }
    /* (non-Javadoc)
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressStart(java.lang.String)
     */
    public void multipleReplayProgressStart(String testcaseName) {
        _testcase_display = testcaseName;
        AsyncUpdater.getInstance().updateLabel(_replay_testcase, _testcase_display);
    }
    /* (non-Javadoc)
     * @see com.dalvinia.analyzer.replay.MultipleReplayListener#multipleReplayProgressFinish(int, int)
     */
    public void multipleReplayProgressFinish(int completedCount, int maxCount) {
        AsyncUpdater.getInstance().updateLabel(_replay_progress, completedCount + " of " + maxCount);
        // The total is refreshed from each progress event, so the final label uses the latest
        // maxCount.
        _total = maxCount;
    }

    /** replay testcase name */
    private Label _replay_testcase;
    /** String for current testcase name */
    private String _testcase_display = "          ";
    /** Label for replays completed */
    private Label _replay_progress;
    /** String for current replay progress */
    private String _progress_display = "??? of NNN  ";
    /** total number of replays */
    private int _total;
    /** active MultipleReplayController that we listen to */
    private MultipleReplayController _controller;
}
