package com.dalvinia.privilege;

import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.UUID;

/**
 * Application specific user identifiers.
 * <p>
 * The identifier is the anonymous IID generated
 * by {@link UsageLoggingManager}.
 *
 */
public abstract class UserIdentifier
{
  /**
   * Get a unique identifier for this user to be used when binding
   * a {@link PrivilegeSet} to a license manager. The identifier is
   * looked up on the first request, and subsequent requests will
   * return the same value subject to application runtime.
   *
   * @return user identifier
   * @throws IdentifierLookupException
   *   if the user id lookup fails
   */
  public static synchronized UUID getUserLicenseId()
    throws IdentifierLookupException
  {
    // The lookup runs once and is then cached for the rest of the runtime. Synchronization stops
    // concurrent first calls from each doing the lookup. UUID.fromString throws
    // IllegalArgumentException if the IID is not in UUID form.
    if (_user_id == null)
      _user_id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
    return _user_id;
  }

  public static synchronized UUID wipeId()
    throws IdentifierLookupException
  {
    // Resetting replaces the cached value, so later getUserLicenseId calls return the new
    // identifier.
    _user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
    return _user_id;
  }

  public static boolean isActivatedOnDifferentWorkstation(PrivilegeSet set)
    throws IdentifierLookupException
  {
    UUID id = set.getUserIdentifier();
    // A set with no bound identifier is never treated as belonging to another workstation. Only a
    // mismatch returns true.
    if (id != null && !getUserLicenseId().equals(id))
      return true;
    else
      return false;
  }

  private static UUID _user_id = null;
}
