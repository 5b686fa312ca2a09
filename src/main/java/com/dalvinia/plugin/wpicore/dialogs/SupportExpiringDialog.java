package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.Date;

import org.eclipse.swt.widgets.Shell;

/**
 * Warns that support for a license is about to expire, with the days left and the serial.
 */
public class SupportExpiringDialog
       extends DontShowMessageDialog
{
	/** License being displayed */
	private PrivilegeSet            _license;

	/**
	 * Constructs a dialog for displaying an info message
	 * 
	 * @param parent  The parent on which to make dialog an overlay
	 * @param license The license whose support is expiring
	 */
	public SupportExpiringDialog(
		Shell				parent,
		PrivilegeSet       license
	)
	{
		super
		(
			parent,
			"c.w.p.w.SupportExpiringDialog"
		);

		_license = license;
	}

	@Override
	protected String getDefaultMessage()
	{
		// The days from now until the support expiration are recomputed each time the message is
		// built.
		long          left = DateUtil.getDays
		                     (
		                    	new Date(System.currentTimeMillis()),
		                    	_license.getSupportExpiration()
		                     );
		
		return TextFactory.getText("SupportExpiringDialog.message", new Object[]{left, _license.getSerial()});
	}

	@Override
	protected String getDetailedMessage()
	{
		return TextFactory.getText("SupportExpiringDialog.detail");
	}

	/**
	 * OK only closes the dialog; there is nothing else to do.
	 */
	@Override
	protected void performOkAction() 
	{		
	}
}
