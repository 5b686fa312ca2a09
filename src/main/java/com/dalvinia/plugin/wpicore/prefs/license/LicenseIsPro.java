/*
 * A license rule that accepts a privilege set only if it has a privilege named "dynamic", and
 * otherwise shows a fixed information dialog.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A license with the {@code dynamic} privilege.
 */
public class LicenseIsPro implements LicenseRule {
  @Override public boolean isLicenseApplicable(PrivilegeSet license) {
    // Any non-null privilege passes, whatever it contains.
    return license.getPrivilege("dynamic")!=null;
  }
  @Override public void notifyLicenseInapplicable(Shell context) {
    MessageDialog.openInformation(context,TextFactory.getText("LicenseIsPro.title"),
        TextFactory.getText("LicenseIsPro.message"));
  }
}
