package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for letting the user specify a URL to import. Allows the user to
 * browse for a local file as well, whose file URL is then used.
 */
public class UrlImportDialog extends WpiTitleAreaDialog {

    /**
     * ID of the extra Browse button; buttonPressed sends it to browseForFile instead of the base
     * handler.
     */
    public static int BROWSE_ID = 2049;

    /**
     * Constructor; just passes its arguments to
     * {@link WpiTitleAreaDialog#WpiTitleAreaDialog(Shell, String)}.
     *
     * @param parent_shell
     *            The parent shell.
     */
    public UrlImportDialog(Shell parent_shell) {
        this(parent_shell, null);
    }

    /**
     * Constructor; just passes its arguments to
     * {@link WpiTitleAreaDialog#WpiTitleAreaDialog(Shell, String)}.
     *
     * @param parent_shell
     *            The parent shell.
     * @param settings_key
     *            The key of the dialog's setting section. It is recommended
     *            that you use a unique identifier such as the dialog class's
     *            name here.
     */
    public UrlImportDialog(Shell parent_shell, String settings_key) {
        super(parent_shell, settings_key);
    }

    /**
     * Specifies which file extensions the user should be able to filter on in
     * the 'Browse' button dialog. The specified extensions should be specified
     * in the format used by {@link FileDialog#setFilterExtensions(String[])}
     *
     * @param extensions
     *            The filter extensions to use.
     */
    public void setFileBrowseFilterExtensions(String... extensions) {
        _file_browse_filter_extensions = extensions;
    }

    /*
     * @see WpiTitleAreaDialog#createDialogAreaControl(Composite)
     */
    @Override
    protected Control createDialogAreaControl(Composite parent) {
        Composite dialog_area = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        dialog_area.setLayout(gl);

        Label url_label = new Label(dialog_area, SWT.LEFT);
        url_label.setText(TextFactory.getText("URL:"));
        url_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
                                             false));

        _url_entry = new Text(dialog_area, SWT.BORDER | SWT.SINGLE);
        GridData url_grid_data = new GridData(SWT.FILL,
        SWT.CENTER, true, false);
        _url_entry.setLayoutData(url_grid_data);

        // Pre-fills the field with the clipboard contents.
        _url_entry.paste();

        // Invalid pasted text is cleared. getUpdateUrlError has already left _url null, and the OK
        // button does not exist yet, so updateOkButton does nothing.
        if (getUpdateUrlError() != null) {
            _url_entry.setText("");
        }

        _url_modification_listener = new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                updateUrl();
            }

        };
        // The listener is attached after the pre-fill, so the paste and clear above show no error
        // message when the dialog opens.
        _url_entry.addModifyListener(_url_modification_listener);

        return dialog_area;
    }

    /*
     * @see Dialog#createButtonsForButtonBar(Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        // The OK button exists only after the super call; it is enabled from the _url found while
        // the dialog area was built.
        updateOkButton();

        createButton(parent, BROWSE_ID,
                TextFactory.getText("UrlImportDialog.browse"),
                     false);
    }

    /**
     * Presents a FileDialog for the user to select a file. If a file is
     * selected, then it's URL value (file://...) becomes the current value in
     * the URL text box, so that this is what will get imported.
     */
    private void browseForFile() {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        if (_file_browse_filter_extensions != null) {
            fd.setFilterExtensions(_file_browse_filter_extensions);
        }
        String path = fd.open();
        if (path == null) { // Canceled
            return;
        }
        String error_message = null;
        // Detached so the setText below does not run updateUrl; the URL comes straight from the
        // File. The finally block reattaches it even on failure.
        _url_entry.removeModifyListener(_url_modification_listener);
        try {
            URL url = new File(path).toURL();
            setUrl(url);
            _url_entry.setText(_url.toExternalForm());
        } catch (MalformedURLException e) {
            error_message = TextFactory.getText(
                    "UrlImportDialog.invalid_file",
                    new Object[] { e.getLocalizedMessage() });
        } finally {
            _url_entry.addModifyListener(_url_modification_listener);
        }
        // A null message clears any earlier error.
        setErrorMessage(error_message);
    }

    /**
     * Checks whether the current value of the URL text box can be used to load
     * a URL.
     *
     * @return An error message if the current text box value is not a valid
     *         URL, <code>null</code> if it is.
     */
    private String getUpdateUrlError() {
        // Create and set the URL if it's ok. Also, if the URL isn't okay,
        // track down the reason.
        String url_text = _url_entry.getText();
        // Cleared first, so empty or invalid text leaves no stale URL and the OK button disabled.
        setUrl(null);
        String error_message = null;
        try {
            // Empty text is not an error: there is no message, but OK stays disabled.
            if (url_text.length() > 0) {
                URL url = new URL(url_text);
                setUrl(url);
            }
        } catch (MalformedURLException e) {
            error_message = TextFactory.getText("UrlImportDialog.invalid_url_basic");
            String detailed_message = e.getLocalizedMessage();
            // Detail is added only when the exception carries a message.
            if (detailed_message != null) {
                error_message = TextFactory.getText(
                        "UrlImportDialog.invalid_url_detailed",
                        new Object[] { error_message, detailed_message });
            }
        }
        return error_message;
    }

    /**
     * Makes sure the value in the URL text box is reflected in the internal
     * URL.
     */
    void updateUrl() {
        setErrorMessage(getUpdateUrlError());
    }

    private void setUrl(URL url) {
        _url = url;
        updateOkButton();
    }

    private void updateOkButton() {
        Button ok_button = getButton(IDialogConstants.OK_ID);
        // getButton returns null until the button bar is built, for example during
        // createDialogAreaControl.
        if (ok_button != null) {
            ok_button.setEnabled(_url != null);
        }
    }

    @Override
    protected void buttonPressed(int button_id) {
        if (button_id == BROWSE_ID) {
            browseForFile();
        }
        else {
            super.buttonPressed(button_id);
        }
    }

    /*
     * @see WpiTitleAreaDialog#handleDialogCancelled()
     */
    @Override
    protected void handleDialogCancelled() {
        // Cancel and shell close both drop the URL, so getUrl returns null afterwards.
        _url = null;
    }

    /**
     * If the user pressed OK, returns the URL entered by the user. Otherwise
     * returns <code>null</code>.
     *
     * @return The URL.
     */
    public URL getUrl() {
        return _url;
    }

    private URL _url = null;
    private Text _url_entry;
    private ModifyListener _url_modification_listener;
    private String[] _file_browse_filter_extensions = null;

}
