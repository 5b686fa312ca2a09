/*
 * Tells the user the workbench perspective will change. On OK, it switches the active page to the
 * perspective registered under the PeltaNorPerspective id. createContents sets the title and an
 * INFORMATION message after JFace builds the title area. createDialogArea places two labels in an
 * upper panel and a reset note in the BorderLayout SOUTH region. Cancel uses the default JFace
 * handling and changes nothing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;

/**
 * PerspectiveChangeDialog
 */
public class PerspectiveChangeDialog extends TitleAreaDialog
{
	/**
	 * Read once at class load from its own debug key.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("PerspectiveChangeDialog.progress");

	public PerspectiveChangeDialog(Shell parentShell)
	{
		super(parentShell);
	}

	protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		setTitle(TextFactory.getText("Perspective_Change"));
		setMessage(TextFactory.getText("PerspectiveChange.message"), IMessageProvider.INFORMATION);
		return contents;
	}

	protected Control createDialogArea(Composite parent)
	{
		if(_debug_progress)
			Debug.log.out("ReplayWarningDialog.createDialogArea() -");

		Composite dialog_area = (Composite)super.createDialogArea(parent);

		// The BorderLayout lets the reset note be pinned to the bottom while the main text sits
		// above it.
		Composite border_panel = new Composite(dialog_area, SWT.NONE);
		border_panel.setLayout(new BorderLayout());
		
		Composite center_panel = new Composite(border_panel, SWT.NONE);
		GridLayout gl_center_panel = new GridLayout(1, false);
		gl_center_panel.marginHeight = 20;
		gl_center_panel.marginWidth = 20;
		center_panel.setLayout(gl_center_panel);
		
		Composite text_container = new Composite(center_panel, SWT.NONE);
		GridLayout gl_text_container = new GridLayout(1, false);
		text_container.setLayout(gl_text_container);
		// The text container fills the width but not the height, so its labels stay at the top.
		text_container.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		
		Label top_label;
		top_label = new Label(text_container, SWT.NONE);
		top_label.setText(TextFactory.getText("PerspectiveChange.label"));
		top_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		top_label = new Label(text_container, SWT.NONE);
		top_label.setText(TextFactory.getText("PerspectiveChange.warning_text"));
		top_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		Composite warning_container = new Composite(border_panel, SWT.NONE);
		// The SOUTH region keeps the reset note at the bottom edge of the dialog body.
		warning_container.setLayoutData(BorderLayout.SOUTH);
		warning_container.setLayout(new GridLayout(1, false));
		
		top_label = new Label(warning_container, SWT.NONE);
		top_label.setText(TextFactory.getText("PerspectiveChange.reset_text"));
		top_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		// Lays out the centre panel once after its labels are added.
		center_panel.layout();
		return dialog_area;
	}

	public boolean close()
	{
		if(_debug_progress)
			Debug.log.out("PerspectiveChangeDialog.close() -");
		return super.close();
	}

	protected void okPressed()
	{
		if(_debug_progress)
			Debug.log.out("PerspectiveChangeDialog.okPressed() -");

		// Find the wpi perspective id
		IPerspectiveDescriptor wpi_perspective = PlatformUI.getWorkbench().getPerspectiveRegistry().
			findPerspectiveWithId("com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective");
		// If no perspective is registered under the id, the code only logs the fact and still
		// returns OK.
		if(wpi_perspective != null)
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(wpi_perspective);
		else
			Debug.log.out("PerspectiveChangeDialog.okPressed() - unable to find PeltaNorPerspective");

		// The return code is OK whether or not the switch happened.
		setReturnCode(Dialog.OK);
		close();
	}
}
