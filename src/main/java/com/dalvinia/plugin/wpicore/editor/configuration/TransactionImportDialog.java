/*
 * Shows a modal dialog in which the user picks a request file and a response file and ticks a
 * secure-connection checkbox, then hands those choices back to the caller. The constructor
 * preloads the last-used paths from a named settings group. createDialogArea shows those paths in
 * read-only fields, and each file button opens a chooser through widgetSelected. validate runs
 * after every change, puts the first problem in a red label, and enables OK only when both files
 * are set and exist. okPressed writes the choices back to settings and keeps the checkbox state,
 * which the caller reads through the getters once the dialog has closed.
 */
package com.dalvinia.plugin.wpicore.editor.configuration;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TransactionImportDialog extends TitleAreaDialog implements SelectionListener {
	/**
	 * Read once when the class loads; when true, the dialog lifecycle methods write progress lines
	 * to the debug log.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("TransactionImportDialog.progress");

	private Composite _body = null;
	private Button _okButton;

	/**
	 * Both start from saved settings and change only when a chooser returns a non-empty path, so
	 * cancelling a chooser keeps the earlier choice.
	 */
	private File _requestFile = null;
	private File _responseFile = null;

	private ValidatedText _req;
	private ValidatedText _resp;
	private Label _warningLabel;

	private Button _reqButton;
	private Button _respButton;

	private Button _ssl_button;
	/**
	 * Copied from the checkbox in okPressed, so isSSL still answers after close has disposed the
	 * widgets; it stays false when the dialog is cancelled.
	 */
	private boolean _ssl;

	/**
	 * Keys into the dialog settings group: the two paths are stored as absolute path strings and
	 * the checkbox as a boolean.
	 */
	private String SETTINGS_GROUP = "TransactionImportDialog.SETTINGS";
	private String SSL_KEY        = "TID.SSL";
	private String REQUEST_KEY    = "TID.REQUEST";
	private String RESPONSE_KEY   = "TID.RESPONSE";
	private IDialogSettings _settings;

	public TransactionImportDialog(Shell parent) {
		super(parent);
		setShellStyle(18544);

		_settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);
		// A key that was never saved yields null, so that file stays null and validate will later
		// ask for it.
		String f = _settings.get(REQUEST_KEY);
		if(f != null) _requestFile  = new File(f);

		f = _settings.get(RESPONSE_KEY);
		if(f != null) _responseFile = new File(f);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Title and message are set after super.createContents, because the title area only exists
		// once that call returns.
		Control control = super.createContents(parent);
		this.setTitle(TextFactory.getText("TransactionImportDialog.title"));
		this.setMessage(TextFactory.getText("TransactionImportDialog.message"), IMessageProvider.INFORMATION);
		return control;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if(_debug_progress) Debug.log.out("TransactionImportDialog.createDialogArea() -");

		Composite area = (Composite)super.createDialogArea(parent);

		_body = new Composite(area, SWT.NONE);
		// Two columns: the labels, checkbox and warning span both, while each path field fills
		// column one and its browse button sits in column two.
		_body.setLayout(new GridLayout(2, false));
		_body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = null;

		// Request -----------------------------------
		label = new Label(_body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		label.setText(TextFactory.getText("TransactionImportDialog.request"));

		// Read-only, so a path can only change through getFile, which keeps the shown text and the
		// File field in step.
		_req = new ValidatedText(_body, SWT.BORDER | SWT.READ_ONLY);
		_req.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		if(_requestFile != null) {
			_req.setText(_requestFile.getAbsolutePath());
		}

		_reqButton = new Button(_body, SWT.PUSH);
		_reqButton.setText(TextFactory.getText("TransactionImportDialog.fileButton"));
		_reqButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		// Both buttons share this dialog as their listener, and widgetSelected tells them apart by
		// event source.
		_reqButton.addSelectionListener(this);

		// Response -----------------------------------
		label = new Label(_body, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		label.setText(TextFactory.getText("TransactionImportDialog.response"));

		_resp = new ValidatedText(_body, SWT.BORDER | SWT.READ_ONLY);
		_resp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		if(_responseFile != null) {
			_resp.setText(_responseFile.getAbsolutePath());
		}

		_respButton = new Button(_body, SWT.PUSH);
		_respButton.setText(TextFactory.getText("TransactionImportDialog.fileButton"));
		_respButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_respButton.addSelectionListener(this);

		// SSL
		_ssl_button = new Button(_body, SWT.CHECK);
		_ssl_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		_ssl_button.setText(TextFactory.getText("TransactionImportDialog.secure_button"));
		// getBoolean gives false for a key never stored, so the box starts unticked on first use.
		_ssl_button.setSelection(_settings.getBoolean(SSL_KEY));

		new Spacer(_body, 10, 15);

		_warningLabel = new Label(_body, SWT.NONE);
		_warningLabel.setForeground(ColorCache.RED);
		_warningLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// Must run after the warning label exists, because setWarning writes to it; the OK button
		// is not built yet here, so only the label changes.
		validate();

		_body.layout();

	    return area;
	}

	public boolean close() {
		if(_debug_progress) Debug.log.out("TransactionImportDialog.close() -");
		return super.close();
	}

	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Only the OK button is kept, and its enabled state is worked out again because the
		// earlier validate call ran before the button existed.
		if(id == OK) {
			_okButton = super.createButton(parent, id, label, defaultButton);
			if(validate()) {
				_okButton.setEnabled(true);
			} else {
				_okButton.setEnabled(false);
			}
			return _okButton;
		} else {
			return super.createButton(parent, id, label, defaultButton);
		}
	}

	public String getTitle() {
		return "";
	}

	protected void okPressed() {
		if(_debug_progress) Debug.log.out("TransactionImportDialog.okPressed() -");

		// Each path is saved only when set, so a previously stored path is not overwritten with
		// nothing.
		if(_requestFile != null)  _settings.put(REQUEST_KEY,  _requestFile.getAbsolutePath());
		if(_responseFile != null) _settings.put(RESPONSE_KEY, _responseFile.getAbsolutePath());

		_settings.put(SSL_KEY, _ssl_button.getSelection());
		_ssl = _ssl_button.getSelection();

		// Setting OK before close makes open() return OK, which tells the caller the getters hold
		// a confirmed choice.
		setReturnCode(OK);
		close();
	}

	private File getFile(ValidatedText text) {
		FileDialog fileDialog = new FileDialog(this.getShell(), SWT.OPEN);
		fileDialog.setText(TextFactory.getText("TransactionImportDialog.title"));
		fileDialog.setFilterExtensions(new String[] {"*.txt", "*.*"});

		String fileName = fileDialog.open();
		// open() returns null when the chooser is cancelled; returning null then makes
		// widgetSelected keep the existing file, and the text field is left unchanged.
		if(fileName != null && !fileName.equals("")) {
			File file = new File(fileName);
			text.setText(file.getAbsolutePath());
			return file;
		}
		return null;
	}

	/**
	 * The checks run in a fixed order, and the first failure picks the message: for example, a
	 * request that exists and a null response give resp_warning1 and false.
	 */
	public boolean validate() {
		if(_requestFile == null) {
			setWarning(TextFactory.getText("TransactionImportDialog.req_warning1"));
			return false;
		} else if(!_requestFile.exists()) {
			setWarning(TextFactory.getText("TransactionImportDialog.req_warning2"));
			return false;
		} else if(_responseFile == null) {
			setWarning(TextFactory.getText("TransactionImportDialog.resp_warning1"));
			return false;
		} else if(!_responseFile.exists()) {
			setWarning(TextFactory.getText("TransactionImportDialog.resp_warning2"));
			return false;
		} else {
			setWarning(null);
			return true;
		}
	}

	/**
	 * A null text clears the label and enables OK; any other text shows it and disables OK. The
	 * null check on the button covers calls made before the button bar exists.
	 */
	private void setWarning(String text) {
		if(text == null) {
			_warningLabel.setText("");
			if(_okButton != null) _okButton.setEnabled(true);
			_body.layout();
		} else {
			_warningLabel.setText(text);
			if(_okButton != null) _okButton.setEnabled(false);
			_body.layout();
		}
	}

	protected void cancelPressed() {
		// Cancelling writes no settings, so the stored paths and checkbox state stay as they were.
		setReturnCode(CANCEL);
		close();
	}

	public File getRequestFile() {
		return _requestFile;
	}

	public File getResponseFile() {
		return _responseFile;
	}

	public boolean isSSL() {
		return _ssl;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		// Compares the source by identity against the two browse buttons; other sources only
		// trigger revalidation.
		if(event.getSource() == _reqButton) {
			File file = getFile(_req);
			if(file != null) _requestFile = file;
		} else if(event.getSource() == _respButton) {
			File file = getFile(_resp);
			if(file != null) _responseFile = file;
		}
		// Revalidates even after a cancelled chooser, so the label and OK button always match the
		// current fields.
		validate();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	}
}
