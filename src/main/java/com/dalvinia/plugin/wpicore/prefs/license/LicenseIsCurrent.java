/*
 * A license rule that accepts a privilege set only when it is neither expired nor obsolete, and
 * otherwise shows a fixed information dialog.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Rejects expired or obsolete licenses.
 */
public class LicenseIsCurrent implements LicenseRule {
  @Override public boolean isLicenseApplicable(PrivilegeSet license) {
    // Either condition alone is enough to reject the license.
    return !(license.isExpired()||license.isObsolete());
  }
  @Override public void notifyLicenseInapplicable(Shell context) {
    MessageDialog.openInformation(context,TextFactory.getText("LicenseIsCurrent.title"),
        TextFactory.getText("LicenseIsCurrent.message"));
  }
}
