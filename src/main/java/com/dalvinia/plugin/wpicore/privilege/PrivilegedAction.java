/*
 * Asks the PrivilegeManager whether action_id may run on num_items items. A null DetailedError
 * means yes and returns true; otherwise the error is shown in a DetailedErrorDialog, opened
 * through AsyncUpdater over the activated owner shell, and false is returned.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;

import org.eclipse.swt.widgets.Shell;

public class PrivilegedAction
{
	public static boolean checkPrivilege( Shell owner, String action_id, int num_items )
	{
		PrivilegeManager mgr = PrivilegeManager.getInstance();
		
		DetailedError check = mgr.checkPrivilege( action_id, num_items, false );
		
		if ( check == null )
			return true;
		
		DetailedErrorDialog dialog = new DetailedErrorDialog( owner, check );
		
		AsyncUpdater.getInstance().activateShell( owner );
		AsyncUpdater.getInstance().openDialog( dialog );
		
		return false;
	}

}
