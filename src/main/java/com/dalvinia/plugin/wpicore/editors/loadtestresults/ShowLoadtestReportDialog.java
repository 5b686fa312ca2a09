/*
 * Shows a yes/no prompt built on RememberChoiceDialog under a fixed key. When the dialog runs its
 * OK action, it forwards to the listener given at construction to show the report.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

public class ShowLoadtestReportDialog extends RememberChoiceDialog {
    /** listener for the event to trigger once the user chooses the report */
    private LoadtestResultsPanelListener _listener;

    public ShowLoadtestReportDialog(Shell shell, LoadtestResultsPanelListener listener) {
        super(shell, "c.w.p.w.e.l.LoadtestCompleteDialog");
        _listener = listener;
    }

    /**
     * No null check here, so the listener passed to the constructor must be non-null.
     */
    protected void performOkAction() {
        _listener.showReport();
    }

    protected boolean isYesNo() {
        return true;
    }

    protected int getDefaultMessageType() {
        return 1;
    }
}
