/*
 * Adds to the replay error dialog an embedded comparison of replay against expectation and a
 * pre-checked option to open it in a full compare editor. That option comes before the inherited
 * ones. On OK the editor opens first, then the inherited help and support actions run. The
 * comparison feature is marked active while controls are built and inactive on close.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Replay error dialog that permits displaying the actual replay error response
 * contents.
 * 
 */
public class ReplayErrorDialogWithComparison extends ReplayErrorDialog {

	/**
	 * Construct the dialog with a message prefixed by the given status and
	 * an embedded comparison.
	 * 
	 * @param httpStatus
	 *            HTTP response code
	 * @param replay HTTPTestCaseReplay whose progress generated the error
	 */
	public ReplayErrorDialogWithComparison(Shell parent,
			int httpStatus, HTTPTestCaseReplay replay, 
			CompareEditorInput compareInput) {
		super(parent, "c.w.p.w.p.ReplayErrorDialogWithComparison",
			httpStatus, replay);
		_compare_input = compareInput;
	}

	@Override
	protected void addAdditionalControls(Composite composite,
			int leftMarginIndent) {
		try {
			FeatureFaultLog.featureActivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);
			// Computes the comparison without forking and without cancel, before createContents
			// needs it. If this throws, embedding is skipped and _open_error_selection stays
			// false.
			PlatformUI.getWorkbench().getProgressService().run(false, false, _compare_input);
			Control c = _compare_input.createContents(composite);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalIndent = leftMarginIndent;
			gd.widthHint = 450;
			gd.heightHint = 300;
			c.setLayoutData(gd);
			_open_error_selection = true;
		} catch (InvocationTargetException e) {
			Debug.log.out(
					"ExtractorFailedErrorDialog - unable to open comparison:", e);
		} catch (InterruptedException e) {
			Debug.log.out(
					"ExtractorFailedErrorDialog - interrupted while generating comparison:",
					e);
		}
		// Runs whether or not embedding succeeded, so the prompt and options are always added
		// below.
		super.addAdditionalControls(composite, leftMarginIndent);
	}

	@Override
	protected void createErrorActionOptions(Composite additionalControls) {
		_open_error_button = createErrorActionOption(additionalControls,
				TextFactory.getText("ReplayErrorDialogWithComparison.openerror.desc"), 
				null);
		// setSelection raises no selection event, so the field keeps the value set in
		// addAdditionalControls.
		_open_error_button.setSelection(true);
		super.createErrorActionOptions(additionalControls);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Handled here and returned early; any other source falls through to the inherited read
		// and help handling.
		if (e.getSource() == _open_error_button) {
			_open_error_selection = _open_error_button.getSelection();
			return;
		}
		super.widgetSelected(e);
	}

	@Override
	public boolean close() {
		boolean rc = super.close();
		// Deactivates after the inherited close whatever its result, pairing with the activation
		// in addAdditionalControls.
		FeatureFaultLog.featureDeactivated(FeatureFaultLog.Feature.EMBEDDED_CONTENT_COMPARE);
		return rc;
	}
	
	@Override
	protected String getTextSubkey(String key) {
		// Looks sub-texts up under the ReplayErrorDialog prefix, sharing the parent dialog's
		// texts.
		return TextFactory.getText(
				"ReplayErrorDialog." + key);
	}

	@Override
	protected void performOkAction() {
		if (_open_error_selection) {
			// Lifts the embedded restrictions before the same input is shown in a full editor.
			TransactionCompareRegistry.removeEmbeddedRestrictions(_compare_input);
			CompareUI.openCompareEditor(_compare_input);
		}
		super.performOkAction();
	}

	/** comparison representing replay against expectation */
	private final CompareEditorInput _compare_input;
	
	private boolean _open_error_selection = false;
	private Button _open_error_button;
}
