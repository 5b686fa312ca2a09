/*
 * Asks PrivilegeManager for support licenses about to expire. It queues one SupportExpiringDialog
 * per license through AsyncUpdater, parented on the first workbench window's shell.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.dialogs.SupportExpiringDialog;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Iterator;
import java.util.List;

/**
 * Checks for a soon-to-expire support license.
 */
class SupportExpirationChecker implements Runnable{
    
    public void run(){
        PrivilegeManager manager = PrivilegeManager.getInstance();
    
        // Each list element is cast to PrivilegeSet when the dialogs are built.
        List lics = manager.getExpiringSupportLicenses();
        // A null or empty list opens no dialog.
        if (lics != null && lics.size() != 0) {            
            
            for (Iterator iterator = lics.iterator(); iterator.hasNext();) {
                PrivilegeSet set= (PrivilegeSet) iterator.next();
                SupportExpiringDialog dialog = new SupportExpiringDialog(WpiCore.getDefault().getWorkbench().getWorkbenchWindows()[0].getShell(),set);
                AsyncUpdater.getInstance().openDialog(dialog);
            }
        }
    }
}
