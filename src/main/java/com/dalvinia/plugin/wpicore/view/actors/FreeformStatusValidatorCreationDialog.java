/*
 * Dialog for creating or editing a validator that accepts a free-form set of HTTP status codes.
 * The user types codes into one multi-line text field. Every edit re-parses the text: the OK
 * button is enabled only when at least one valid code is found, and parse problems appear as the
 * dialog's error message. On OK the text is parsed once more to build the validator.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FreeformStatusValidatorCreationDialog extends ActorCreationDialog<HttpValidator> {

	public FreeformStatusValidatorCreationDialog(Shell shell, HttpTransaction txn, Repository repo) {
		this(shell, txn, repo, null);
	}

	public FreeformStatusValidatorCreationDialog(Shell shell, HttpTransaction txn, Repository repo,
			FreeformStatusValidator original) {
		super(shell, repo);
		if (original == null) {
			// With no validator to edit, the starting codes come from a default built from the
			// transaction.
			_original = FreeformStatusValidator.newDefaultFromTransaction(txn);
		} else {
			_original = original;
		}
	}

	@Override
	protected HttpValidator createActor() {
		// Re-parses the current text rather than reusing an earlier parse, so the validator always
		// matches what is shown.
		return new FreeformStatusValidator(parseStatusCodes(_status_codes.getText()));
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		Composite host = new Composite(parent, SWT.NONE);
		host.setLayout(new GridLayout(1, false));
		_status_codes = new Text(host, SWT.MULTI);
		_status_codes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_status_codes.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateOkStatus(_status_codes.getText());
			}
		});
		return host;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control ret = super.createContents(parent);
		// This must run after super.createContents, because that is when the text field exists.
		// setText fires the modify listener, so the OK state matches the initial codes.
		_status_codes.setText(_original.getStatusCodesList());
		return ret;
	}

	private void updateOkStatus(String codes) {
		setOkStatus(!parseStatusCodes(codes).isEmpty());
	}

	private Set<Integer> parseStatusCodes(String status_codes) {
		// The error is cleared first so an earlier mistake does not linger; if several tokens are
		// bad, the last one's message wins.
		super.setErrorMessage(null);
		// Space, tab, CR, LF, comma and semicolon all split codes, so "200, 302;abc" yields {200,
		// 302} and an error naming "abc".
		StringTokenizer st = new StringTokenizer(status_codes, " \n\r\t,;");
		// A set collapses duplicates: "200 200" gives one code.
		Set<Integer> codes = new HashSet<Integer>();
		String t = "";
		while (st.hasMoreTokens()) {
			try {
				t = st.nextToken();
				int code = Integer.parseInt(t);
				// Zero and negative numbers are routed to the same error path as non-numeric
				// tokens.
				if (code <= 0) {
					throw new NumberFormatException();
				}
				codes.add(code);
			} catch (NumberFormatException nfe) {
				super.setErrorMessage(TextFactory.getText("FreeformStatusValidatorCreationDialog.cant_understand",
						new Object[] { t }));
			}
		}
		// With no usable code, including empty input, the error shows the whole input and replaces
		// any token-level message.
		if (codes.size() <= 0) {
			super.setErrorMessage(TextFactory.getText("FreeformStatusValidatorCreationDialog.cant_understand",
					new Object[] { status_codes }));
		}
		return codes;
	}

	private Text _status_codes;
	private final FreeformStatusValidator _original;
}
