package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.help.ui.internal.views.HelpTray;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A {@link TitleAreaDialog} extended to handle a lot of common use cases. These
 * include:
 * <ul>
 * <li>Using text properties from the {@link TextFactory} as the default title
 * and message of the dialog.</li>
 * <li>Persisting and restoring the bounds of the dialog.</li>
 * </ul>
 */
abstract public class WpiTitleAreaDialog extends TitleAreaDialog {

    /**
     * Constructor; uses the dialog class's name as the settings key.
     *
     * @param parent_shell
     *            The parent shell.
     */
    public WpiTitleAreaDialog(Shell parent_shell) {
        this(parent_shell, null);
    }

    /**
     * Constructor; passes the shell to
     * {@link TitleAreaDialog#TitleAreaDialog(Shell)} and makes the dialog
     * resizable.
     *
     * @param parent_shell
     *            The parent shell.
     * @param settings_key
     *            The key of the dialog's setting section. It is recommended
     *            that you use a unique identifier such as the dialog class's
     *            name here. If <code>null</code>, the class's name is used.
     */
    public WpiTitleAreaDialog(Shell parent_shell, String settings_key) {
        super(parent_shell);
        if (settings_key == null) {
            // The default key is the fully qualified class name, so each subclass keeps its own
            // bounds section.
            settings_key = getClass().getName();
        }
        _settings_key = settings_key;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Sets the window title of the dialog. This implementation just sets it to
     * {@link #getDefaultWindowTitle()} if that method returns a non-
     * <code>null</code> value.
     */
    @Override
    protected void
    configureShell(Shell newShell) {
        super.configureShell(newShell);
        String window_title = getDefaultWindowTitle();
        if (window_title != null) {
            newShell.setText(window_title);
        }
    }

    /**
     * Returns the default title to use in the form area. The default is the
     * text property at '&lt;class_simple_name&gt;.title'. Returns
     * <code>null</code> if this property isn't set in the text file.
     *
     * @return The default title.
     */
    protected String getDefaultFormTitle() {
        // The lookup is lazy. A value set through the setter before first use takes precedence. If
        // the text property is missing, the result stays null and is looked up again on every
        // call.
        if (_default_form_title == null) {
            setDefaultFormTitle(getTextSubkey("title"));
        }
        return _default_form_title;
    }

    /**
     * Sets the default form title to use.
     *
     * @param default_form_title
     *            The default form title.
     */
    public void setDefaultFormTitle(String default_form_title) {
        _default_form_title = default_form_title;
    }

    /**
     * Returns the default window title to use. The default is the text property
     * at '&lt;class_simple_name&gt;.window_title'. Returns <code>null</code> if
     * this property isn't set in the text file.
     *
     * @return The default window title.
     */
    protected String getDefaultWindowTitle() {
        if (_default_window_title == null) {
            setDefaultWindowTitle(getTextSubkey("window_title"));
        }
        return _default_window_title;
    }

    /**
     * Sets the default window title to use.
     *
     * @param default_window_title
     *            The default window title.
     */
    public void setDefaultWindowTitle(String default_window_title) {
        _default_window_title = default_window_title;
    }

    /**
     * Returns the default message to use. The default is the text property at
     * '&lt;class_simple_name&gt;.message'. Returns <code>null</code> if
     * this property isn't set in the text file.
     *
     * @return The default message.
     */
    protected String getDefaultMessage() {
        if (_default_message == null) {
            setDefaultMessage(getTextSubkey("message"));
        }
        return _default_message;
    }

    /**
     * Sets the default message to use.
     *
     * @param default_message
     *            The default message.
     */
    public void setDefaultMessage(String default_message) {
        _default_message = default_message;
    }

    /**
     * Returns the default message type to use.
     *
     * @return The default message type.
     */
    protected int getDefaultMessageType() {
        return IMessageProvider.NONE;
    }

    /**
     * Restores the default message, using {@link #getDefaultMessage()} and
     * {@link #getDefaultMessageType()}. Called from
     * {@link #createContents(Composite)}.
     */
    protected void restoreDefaultMessage() {
        setMessage(getDefaultMessage(), getDefaultMessageType());
    }

    /*
     * @see Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // super.okPressed closes the dialog, and JFace saves the bounds while closing. The flag
        // must already be set so getDialogBoundsSettings can create the section.
        _ok_pressed = true;
        super.okPressed();
    }

    @Override
    protected Control createContents(Composite parent) {
        // Title and message are applied after super has built the title area, whose controls they
        // write to.
        Control ret = super.createContents(parent);

        setTitle(getDefaultFormTitle());
        restoreDefaultMessage();

        return ret;
    }

    /**
     * Final; subclasses provide the control through
     * {@link #createDialogAreaControl(Composite)}.
     */
    @Override
    final protected Control createDialogArea(Composite parent) {
        Control control = createDialogAreaControl(parent);
        // Every subclass control fills and grows with the dialog; this replaces any layout data
        // the subclass set.
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return control;
    }

    /**
     * This is the one you should override to provide the dialog area control.
     *
     * @param parent
     *            Same parent that would have been passed to
     *            {@link WpiTitleAreaDialog#createDialogArea(Composite)}.
     * @return Whatever would normally be returned by
     *         {@link WpiTitleAreaDialog#createDialogArea(Composite)}.
     */
    abstract protected Control
    createDialogAreaControl(Composite parent);

    /*
     * @see TrayDialog#createButtonBar(Composite)
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control result = super.createButtonBar(parent);
        // The button bar stretches horizontally and stays at the bottom when the dialog is
        // resized.
        result.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        return result;
    }

    /*
     * @see Dialog#createButtonsForButtonBar(Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                     getCancelButtonLabel(), false);

        // Hook for subclasses, called after OK and Cancel exist so it can look them up.
        setInitialButtonState();
    }

    protected String getOkButtonLabel() {
        return IDialogConstants.OK_LABEL;
    }

    protected String getCancelButtonLabel() {
        return IDialogConstants.CANCEL_LABEL;
    }

    /**
     * Called at the end of {@link #createButtonsForButtonBar(Composite)}, which
     * in turn is called from within {@link #createButtonBar(Composite)}.
     * Subclasses can use this method to do any additional initial setup of
     * custom buttons added in
     * {@link #createButtonsForButtonBar(Composite)}.
     * Default implementation does nothing.
     */
    protected void setInitialButtonState() {
        // Nothing for now
    }

    /*
     * @see Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        super.cancelPressed();
        // Runs after super, so the dialog is already closed when subclasses clean up.
        handleDialogCancelled();
    }

    /**
     * Default implementation does nothing. Called when the dialog is: 1.
     * Cancelled using the 'cancel' button 2. Closed using the shell's close
     * control. By overriding this method, subclasses can take some action to
     * clean up any resources that their dialog was using.
     */
    protected void handleDialogCancelled() {
        // Do nothing by default
    }

    /*
     * Closing the shell is treated as a cancel too.
     *
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#handleShellCloseEvent()
     */
    @Override
    protected void handleShellCloseEvent() {
        super.handleShellCloseEvent();
        // Closing the shell triggers the same cleanup as Cancel.
        handleDialogCancelled();
    }

    /**
     * Returns the appropriate dialog settings section to use to read and write
     * the last bounds of the dialog. The section is only created once OK has
     * been pressed; until then <code>null</code> may be returned.
     *
     * @return The {@link IDialogSettings}.
     */
    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings default_settings = WpiCore.getDefault().getDialogSettings();
        IDialogSettings dialog_settings = default_settings.getSection(_settings_key);

        // Returning null makes JFace neither restore nor save bounds. So bounds are stored only
        // once a dialog with this key has been closed with OK, and never from a dialog that was
        // only cancelled.
        if (dialog_settings == null) {
            // OK has been clicked, so create the section
            if (_ok_pressed) {
                dialog_settings = default_settings.addNewSection(_settings_key);
            }
        }
        return dialog_settings;
    }

    /*
     * @see Dialog#getInitialSize()
     */
    @Override
    protected Point getInitialSize() {
        // Takes the larger value in each dimension. For example, a default of 400x300 and a
        // computed size of 500x250 give 500x300.
        Point result = new Point(0, 0);

        // Use the larger of the default size and the computed size in each
        // dimension

        Point actual_size = super.getInitialSize();
        Point computed_size = getShell().computeSize(SWT.DEFAULT,
        SWT.DEFAULT, true);
        if (actual_size.x < computed_size.x) {
            result.x = computed_size.x;
        }
        else {
            result.x = actual_size.x;
        }
        if (actual_size.y < computed_size.y) {
            result.y = computed_size.y;
        }
        else {
            result.y = actual_size.y;
        }

        return result;
    }

    /*
     * @see TitleAreaDialog#openTray(DialogTray)
     */
    @Override
    public void openTray(DialogTray tray)
            throws IllegalStateException, UnsupportedOperationException {
        // The help part is adjusted only after super has opened the tray.
        super.openTray(tray);

        // Help documents are not shown inside the tray
        if (tray instanceof HelpTray) {
            ((HelpTray) tray).getHelpPart().setShowDocumentsInPlace(false);
        }
    }

    protected String getSettingsKey() {
        return _settings_key;
    }

    /**
     * Returns the text subkey to use; prepends it with
     * '&lt;class_simple_name&gt;'.
     *
     * @param subkey
     *            The subkey, without the leading '&lt;class_simple_name&gt;'.
     * @return The full subkey.
     */
    protected String getTextSubkey(String subkey) {
        // For example, subkey "title" in UrlImportDialog looks up "UrlImportDialog.title". Because
        // the simple name is used, classes with the same name in different packages share texts.
        return TextFactory.getText(getClass().getSimpleName() + '.' + subkey);
    }

    /**
     * Sets whether the OK button is enabled.
     *
     * @param enabled
     *            Whether the OK button should be enabled.
     */
    protected void setOkEnabled(boolean enabled) {
        // getButton returns null before the button bar is created, so an early call does nothing.
        Button ok_button = getButton(OK);
        if (ok_button != null) {
            ok_button.setEnabled(enabled);
        }
    }

    private boolean _ok_pressed = false;
    private final String _settings_key;
    private String _default_message;
    private String _default_window_title;
    private String _default_form_title;

}
