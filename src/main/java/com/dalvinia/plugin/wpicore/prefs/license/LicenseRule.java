package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.swt.widgets.Shell;

/**
 * A condition an imported license must meet to be used here, and how the user is told when it
 * doesn't.
 */
public interface LicenseRule {

  public boolean isLicenseApplicable(PrivilegeSet license);

  public void notifyLicenseInapplicable(Shell context);
}
