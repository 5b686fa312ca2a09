package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Sets or clears the secure flag on either all transactions in the test case or only those whose
 * Host header equals the entered text. The dialog serves as its own widget listener and test case
 * enumeration listener.
 */
public class MassEditSSLDialog extends WpiTitleAreaDialog implements
		SelectionListener, TestCaseEnumerationListener {
	public MassEditSSLDialog(Shell shell, HTTPTestCase httptc) {
		super(shell);
		_testcase = httptc; // store the testcase for later
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		final Composite dialog_panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		dialog_panel.setLayout(layout);
		// The 'change all' radio is kept only as a local variable; its state is read as
		// "_change_some not selected".
		Button btn = new Button(dialog_panel, SWT.RADIO);
		GridData grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1);
		btn.setLayoutData(grid);
		btn.setText(TextFactory.getText("change_all_transactions"));
		btn.addSelectionListener(this);
		btn.setSelection(true);

		_change_some = new Button(dialog_panel, SWT.RADIO);
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1);
		_change_some.setLayoutData(grid);
		_change_some
				.setText(TextFactory.getText("change_only_transactions"));
		_change_some.addSelectionListener(this);

		// The spacer fills the first grid column, so the hostname field, spanning the other three
		// columns, sits indented under the 'change only' radio.
		new Spacer(dialog_panel, 15, 10);

		_match_hostname_button = new ValidatedText(dialog_panel, SWT.BORDER);
		_match_hostname_button.setPreferredWidth(30);
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1);
		_match_hostname_button.setLayoutData(grid);
		// Disabled until 'change only' is selected; widgetSelected keeps it in step with that
		// radio.
		_match_hostname_button.setEnabled(false);

		Label lbl = new Label(dialog_panel, SWT.NONE);
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1);
		lbl.setLayoutData(grid);
		lbl.setText(TextFactory.getText("MassEditSSLDialog.prompt"));

		// SWT radio buttons are exclusive only among siblings in the same parent. This separate
		// composite keeps the SSL choice independent of the all/some choice.
		final Composite btn_panel = new Composite(dialog_panel, SWT.NONE);
		layout = new GridLayout(1, false);
		btn_panel.setLayout(layout);
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 4, 1);
		btn_panel.setLayoutData(grid);

		_use_ssl_button = new Button(btn_panel, SWT.RADIO);
		_use_ssl_button.setText(TextFactory
				.getText("MassEditSSLDialog.use_ssl_message"));
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		_use_ssl_button.setLayoutData(grid);
		_use_ssl_button.addSelectionListener(this);

		_do_not_use_ssl_button = new Button(btn_panel, SWT.RADIO);
		_do_not_use_ssl_button.setText(TextFactory
				.getText("MassEditSSLDialog.do_not_use_ssl_message"));
		grid = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		_do_not_use_ssl_button.setLayoutData(grid);
		_do_not_use_ssl_button.addSelectionListener(this);

		return dialog_panel;
	}

	@Override
	protected void setInitialButtonState() {
		super.setInitialButtonState();
		// Neither SSL radio starts out selected, so OK has no valid choice to act on until
		// widgetSelected enables it.
		setOkEnabled(false); // don't enable OK button until user makes a choice
	}

	/**
	 * This method is invoked when the user has desired to make their changes.
	 * Check to see what state the UI elements are in, and edit the testcase
	 * accordingly
	 */
	@Override
	protected void okPressed() {
		// read changes from the UI before commiting them
		_use_ssl = _use_ssl_button.getSelection();
		// A null hostname means every transaction with a Host header is a candidate.
		if (_change_some.getSelection()) {
			_match_hostname = _match_hostname_button.getText();
		} else {
			_match_hostname = null;
		}
		// ask the testcase enumerator to enumerate and pass us all the
		// transactions
		new TestCaseEnumerator(_testcase, this).enumerate();
		// if no matches done in this last pass, warn the user
		if (_transactions_changed == 0) {
			MessageDialog.openWarning(getShell(),
					TextFactory.getText("Warning"),
					TextFactory.getText("No_transactions_matched_the_criteria"));
		} else {
			MessageDialog.openInformation(this.getShell(),
					TextFactory.getText("Operation_complete"),
					TextFactory.getText(
							"N_transactions_changed.",
							new Object[] { Integer.valueOf(_transactions_changed) }));
			super.okPressed();
		}
	}

	/**
	 * @return true if one or more transactions was changed by this dialog
	 */
	public boolean isTestcaseModified() {
		return _transactions_changed > 0;
	}

	@Override
	public void testCase(HTTPTestCase httptc, int idx) {
		// intentionally left blank - we don't do anything with testcase objects
		// here
	}

	@Override
	public void testCaseCompleted(HTTPTestCase httptc) {
		// intentionally left blank - we don't do anything with testcase objects
		// here
	}

	@Override
	public void webPage(WebPage page, int idx) {
		// intentionally left blank - we don't do anything with page objects
		// here
	}

	@Override
	public void webPageCompleted(WebPage page) {
		// intentionally left blank - we don't do anything with page objects
		// here
	}

	/*
	 * This is the method that gets called when the testcase enumerator vends a
	 * transaction from the underlying testcase. This is where we do all the
	 * hard work of this dialogue, applying the user's choices to each
	 * transaction
	 */
	@Override
	public void transaction(HttpTransaction trans, int idx) {
		// is this transaction the one we want to monkey with?
		final HeaderSet header_set = trans.getRequest().getHeaders();
		// A negative index means there is no Host header. Such transactions are never changed,
		// even in 'change all' mode.
		final int hostheader_index = header_set
				.findHeaderByID(HeaderID.HOST);
		// sanity-check the transaction has a hostname field, or we have a
		// bogus / broken transaction
		if (hostheader_index < 0)
			return;
		// is this transaction one we want to change, based on the user's
		// choice?
		if (_match_hostname != null) {
			// This is an exact, case-sensitive comparison with the whole header value. For
			// example, "example.com" does not match a Host value of "example.com:8080".
			final String hostname = header_set.getHeaderValue(hostheader_index);
			if (!hostname.equals(_match_hostname))
				return;
		}
		// only change the transaction if it doesn't already have the
		// requested setting
		if (trans.isSecure() != _use_ssl) {
			trans.setSecure(_use_ssl);
			_transactions_changed++;
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// intentionally left blank
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// SWT sends a selection event to the radio being deselected as well as the one being
		// selected. Because of that, choosing 'change all' also reaches this branch and disables
		// the text field.
		if (e.getSource() == _change_some) {
			// the hostname text box is enabled only while the 'change some'
			// button is selected
			_match_hostname_button.setEnabled(_change_some.getSelection());
		} else if (e.getSource() == _use_ssl_button
				|| e.getSource() == _do_not_use_ssl_button) {
			// if the user selects one of the two ssl choices, then enable the
			// okay button.
			setOkEnabled(true);
		}
	}

	// this member of this dialogue is incremented by the transactions method,
	// used to give the user feedback at the end
	// about how many transactions have actually changed.
	private int _transactions_changed = 0;

	// user choices read from the UI when OK is pressed, used by the
	// enumerator callbacks
	private boolean _use_ssl;
	private String _match_hostname;

	// UI members
	private Button _change_some;
	private ValidatedText _match_hostname_button;
	private Button _use_ssl_button;
	private Button _do_not_use_ssl_button;

	// our testcase that needs to be modified
	private HTTPTestCase _testcase;
	
}
