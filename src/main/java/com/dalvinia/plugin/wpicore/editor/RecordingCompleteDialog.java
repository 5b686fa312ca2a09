package com.dalvinia.plugin.wpicore.editor;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * A dialog to use for requesting whether the user would like to view their report after recording
 *
 */
public class RecordingCompleteDialog extends RememberChoiceDialog
{
	private OpenReportListener _listener;
	/**
	 * Constructor 
	 * @param shell
	 * @param listener notified when the user chooses to open the report
	 */
	public RecordingCompleteDialog(Shell shell, OpenReportListener listener)
	{
		// The string key is this dialog's identifier passed to RememberChoiceDialog, so it should
		// stay stable.
		super(shell, "c.w.p.w.e.RecordingCompleteDialog");
		_listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#performOkAction()
	 */
	@Override
	protected void performOkAction() 
	{
		// Called without a null check, so the listener given to the constructor must not be null.
		_listener.openReport();
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#isYesNo()
	 */
	@Override
	protected boolean isYesNo() 
	{
		return true;
	}
	
	@Override
	protected int getDefaultMessageType()
	{
		return 1;
	}
}
