package com.dalvinia.plugin.wpicore.prefs.license;

import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Confirms that the license has at least one of a list of required privileges.
 */
public class ApplicableLicenseRule implements LicenseRule {
  /**
   * Private: instances come only from the static factories, which pair a privilege set with a
   * message key.
   */
  private ApplicableLicenseRule(Set<String> privileged, String reason) {
    _expected_privileges = privileged;
    _message_key = reason;
  }

  /**
   * A license without any privilege names is also accepted.
   */
  @Override public boolean isLicenseApplicable(PrivilegeSet l) {
    Set<String> their_privileges = l.getPrivilegeNames();
    // Accepts a license with no privilege names, or one sharing at least one name with the
    // expected set; {a} against {a,b} passes, {c} fails.
    return their_privileges.isEmpty() || !Collections.disjoint(their_privileges,_expected_privileges);
  }

  @Override public void notifyLicenseInapplicable(Shell context) {
    // The stored key is a suffix; "ApplicableLicenseRule." is prepended before lookup.
    MessageDialog.openInformation(context,TextFactory.getText("ApplicableLicenseRule.title"),
        TextFactory.getText("ApplicableLicenseRule."+_message_key));
  }

  final private String _message_key;
  final private Set<String> _expected_privileges;

  /**
   * Instances that require controller privileges to install.
   * Applicable if the set has controller privileges, or has no privileges named.
   */
  public static LicenseRule getControllerLicenseRule() {
    // The names are copied into a set, so duplicates collapse and the disjoint test does not
    // depend on array order.
    Set<String> controller_privileges = new HashSet<String>(Arrays.asList(PrivilegeManager.PRIVILEGE_NAMES));
    return new ApplicableLicenseRule(controller_privileges,"license_not_controller_message");
  }
}
