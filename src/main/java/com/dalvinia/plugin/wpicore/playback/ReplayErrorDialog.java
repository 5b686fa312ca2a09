package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.WpiWizardDialog;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;
import com.dalvinia.plugin.wpicore.support.SupportWizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog shown for a replay error.
 * <p>
 * The actions available for this dialog include
 * <ul>
 * <li>Read the online help
 * <li>Open the support wizard
 * </ul>
 */
public class ReplayErrorDialog extends DontShowMessageDialog implements
		SelectionListener {

	/**
	 * Construct the dialog with a message prefixed by the given status.
	 * 
	 * @param httpStatus
	 *            HTTP response code
	 * @param replay HTTPTestCaseReplay whose progress generated the error
	 */
	public ReplayErrorDialog(Shell parent, int httpStatus,
			HTTPTestCaseReplay replay) {
		// This is the default title key. Subclasses pass their own through the protected
		// constructor.
		this(parent, "c.w.p.w.p.ReplayErrorDialog", httpStatus, replay);
	}

	protected ReplayErrorDialog(Shell parent, String titleKey,
			int httpStatus, HTTPTestCaseReplay replay) {
		super(parent, titleKey);
		_replay = replay;
		// The status code is prefixed to the message, e.g. 404 gives "404 " followed by the
		// message text.
		setDefaultMessage(httpStatus + " " +
				TextFactory.getText("ReplayErrorDialog.message"));
	}

	/**
	 * Creates a check box option, followed by an indented detail label when
	 * a detail text is given.
	 */
	protected Button createErrorActionOption(Composite parent, String label,
			String detail) {
		Button checkbox = new Button(parent, SWT.CHECK);
		checkbox.setText(label);
		checkbox.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false));
		// The dialog listens to every option so widgetSelected can record its checked state.
		checkbox.addSelectionListener(this);
		// When detail is null, only the check box is added.
		if (detail != null) {
			final Label promptDetail = new Label(parent, SWT.NONE);
			promptDetail.setText(detail);
			GridData detailGD = new GridData(SWT.FILL,
					SWT.FILL, false, false);
			// The 15-pixel indent sets the detail text under the check box label.
			detailGD.horizontalIndent = 15;
			promptDetail.setLayoutData(detailGD);
		}
		return checkbox;
	}

	@Override
	protected void addAdditionalControls(Composite composite,
			int leftMarginIndent) {
		// Container for additional controls grabs the available horizontal
		// space
		GridData containerGD = new GridData(SWT.FILL, SWT.FILL, true,
				false);
		containerGD.horizontalIndent = leftMarginIndent;
		containerGD.verticalIndent = 10;
		Composite additionalControls = new Composite(composite, SWT.NONE);
		additionalControls.setLayoutData(containerGD);
		GridLayout grid = new GridLayout();
		additionalControls.setLayout(grid);

		// Text of prompt for the error actions
		final Label prompt = new Label(additionalControls, SWT.NONE);
		prompt.setText(TextFactory.getText("ReplayErrorDialog.prompt"));
		prompt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// This is a hook for subclasses to add options around the base ones.
		createErrorActionOptions(additionalControls);
	}

	protected void createErrorActionOptions(Composite additionalControls) {
		// Option to read the online help
		_read_button = createErrorActionOption(
				additionalControls,
				TextFactory.getText("ReplayErrorDialog.read.desc"),
				TextFactory.getText("ReplayErrorDialog.read.detail"));
		_read_button.addSelectionListener(this);

		// Option to open the support wizard
		_help_button = createErrorActionOption(
				additionalControls,
				TextFactory.getText("ReplayErrorDialog.help.desc"),
				TextFactory.getText("ReplayErrorDialog.help.detail"));
		_help_button.addSelectionListener(this);
}

	@Override
	protected void performOkAction() {
		// OK acts only on checked options. If both are checked, help opens first and then the
		// support wizard.
		if (_read_selected) {
			PlatformUI.getWorkbench().getHelpSystem()
					.displayHelp("com.dalvinia.analyzer.help.testcase_config");
		}
		if (_help_selected) {
			final WpiWizardDialog wizardDialog;
			// When the help option is checked, _replay must be non-null.
			SupportWizard helpUsWizard = new SupportWizard(
					TextFactory.getText("ReplayErrorDialog.support_wizard.title"),
					TextFactory.getText("ReplayErrorDialog.support_wizard.description"),
					_replay.getParent(), true);
			wizardDialog = new WpiWizardDialog(getShell(), helpUsWizard);
			wizardDialog.open();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Selections are kept in fields so that performOkAction reads these flags, not the
		// widgets.
		if (e.getSource() == _read_button) {
			_read_selected = _read_button.getSelection();
		} else if (e.getSource() == _help_button) {
			_help_selected = _help_button.getSelection();
		}
	}

	private Button _read_button;
	private boolean _read_selected = false;
	private Button _help_button;
	private boolean _help_selected = false;
	private HTTPTestCaseReplay _replay;
}
