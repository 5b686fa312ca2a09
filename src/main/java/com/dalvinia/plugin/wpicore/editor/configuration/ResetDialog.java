/*
 * A remember-choice dialog whose detail text depends on the type given at construction: COMPARE
 * gives the compare text, and any other value gives the sort text. Its OK action does nothing
 * itself, and a cancel choice cannot be remembered.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

public class ResetDialog extends RememberChoiceDialog {
    private int _type;
    public static final int COMPARE = 0;
    public static final int SORT    = 1;

    public ResetDialog(Shell shell, int type) {
        super(shell, "c.w.p.w.e.c.ResetDialog");
        _type = type;
    }

    protected void performOkAction() { }

    protected boolean isRememberCancelAllowed() { return false; }

    protected String getDetailedMessage() {
        if (_type == COMPARE) {
            return TextFactory.getText("ResetDialog.detail.compare");
        } else {
            return TextFactory.getText("ResetDialog.detail.sort");
        }
    }
}
