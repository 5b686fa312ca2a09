package com.dalvinia.privilege;

/**
 * Summary of {@link PrivilegeSet} validation.
 *
 */
public enum LicenseValidationStatus
{

  /** License is valid and current */
  VALID("License is valid and current"),

  /** License needs to be updated for this version */
  VERSION_OBSOLETE("License needs to be updated for this version"),
  
  /** License is for a newer version of the application */
  VERSION_TOO_NEW("License is for a newer version of the application"),
  
  /** License has expired */
  EXPIRED("License has expired"),

  /** License has been deactivated */
  DEACTIVATED("License has been deactivated"),
  
  /** License is invalid or has been tampered with */
  INVALID("License is invalid or has been tampered with"),

  /** No license found */
  NO_LICENSE("No license found"),

  /** License manager is disabled */
  DISABLED("License manager is disabled");

  /**
   * The message is fixed English text, not localized.
   */
  private LicenseValidationStatus(String m)
  {
    message = m;
  }

  /**
   * Get a human readable message describing the status.
   *
   * @return license status description
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * Determine if an upgrade is needed.
   *
   * @return <code>true</code> if {@linkplain #VERSION_OBSOLETE old version}
   */
  public boolean isUpgradeNeeded()
  {
    // Only VERSION_OBSOLETE needs an upgrade. VERSION_TOO_NEW does not.
    if (this == VERSION_OBSOLETE)
      return true;
    else
      return false;
  }

  /**
   * Determine if the status allows the application to start in demonstration mode.
   *
   * @return <code>true</code> if the state of the system is <code>no</code> <code>license</code>.
   */
  public boolean allowsDemoMode()
  {
    // Only NO_LICENSE permits demo mode. EXPIRED and DEACTIVATED do not.
    if (this == NO_LICENSE)
      return true;
    else
      return false;
  }

  /**
   * Determine if the status leaves the application in unusable state.
   *
   * @return <code>true</code> if this status requires the application to be halted
   */
  public boolean requiresExit()
  {
    // Only INVALID and DISABLED force a halt. Every other error status leaves the application
    // running.
    if ((this == INVALID) ||
        (this == DISABLED))
      return true;
    else
      return false;
  }

  /**
   * Every status except VALID counts as an error, including NO_LICENSE, which still allows demo
   * mode.
   */
  public boolean isError()
  {
    if (this != VALID)
      return true;
    else
      return false;
  }

  private final String message;

}
