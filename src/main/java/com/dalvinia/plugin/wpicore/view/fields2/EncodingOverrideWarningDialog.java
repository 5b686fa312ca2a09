/*
 * A warning dialog with a "don't show again" option, built on DontShowMessageDialog under a fixed
 * key. Its short and detailed messages come from localized text resources, and it offers OK and
 * Cancel buttons, with no extra work done on OK.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class EncodingOverrideWarningDialog extends DontShowMessageDialog {

    public EncodingOverrideWarningDialog(Shell parent_shell) {
        super(parent_shell, "c.w.p.t.v.f2.EncodingOverrideWarningDialog");
    }

    protected String getDefaultMessage() {
        return TextFactory.getText("EncodingOverrideWarningDialog.message");
    }

    protected String getDetailedMessage() {
        return TextFactory.getText("EncodingOverrideWarningDialog.detail");
    }

    /**
     * Replaces the inherited buttons with OK and Cancel, and passes true as the default-button
     * flag for both.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
        true);
    }

    /**
     * Left empty, so choosing OK does nothing beyond what the base dialog already does.
     */
    @Override
    protected void performOkAction() { }
}
