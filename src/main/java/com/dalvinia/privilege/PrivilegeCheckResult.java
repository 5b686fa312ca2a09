package com.dalvinia.privilege;

/**
 * Result of a privilege check.
 * 
 * <p>It provides information about WHY a privilege check failed.
 * 
 * <p>Use the static factory methods for common cases:
 * <ul>
 *   <li>{@link #allowed()} - access is allowed</li>
 *   <li>{@link #requiresLogin()} - user needs to authenticate</li>
 *   <li>{@link #requiresSubscription()} - user needs active license</li>
 *   <li>{@link #requiresUpgrade()} - user's plan doesn't include feature</li>
 *   <li>{@link #denied(Status, String)} - custom denial case</li>
 * </ul>
 *
 */
public class PrivilegeCheckResult
{
  /**
   * The status of the privilege check.
   */
  public enum Status
  {
    /**
     * Access is allowed.
     */
    ALLOWED,
    
    /**
     * Access denied - user needs to log in to their account.
     */
    REQUIRES_LOGIN,
    
    /**
     * Access denied - user needs an active subscription/license.
     */
    REQUIRES_SUBSCRIPTION,

    /**
     * Access denied - user's plan doesn't include this feature (needs upgrade).
     */
    REQUIRES_UPGRADE
  }
  
  /**
   * _allowed is true exactly when _status is ALLOWED. The constructor is private, so only the
   * factories below can create results, and they keep that pairing.
   */
  private final boolean _allowed;
  private final Status _status;
  private final String _message;
  
  /**
   * The message may be null. Only allowed() passes null itself.
   */
  private PrivilegeCheckResult(boolean allowed, Status status, String message)
  {
    _allowed = allowed;
    _status = status;
    _message = message;
  }
  
  /**
   * Returns true if the privilege check passed and access is allowed.
   */
  public boolean isAllowed()
  {
    return _allowed;
  }
  
  /**
   * Returns the status of the privilege check.
   */
  public Status getStatus()
  {
    return _status;
  }
  
  /**
   * Returns a human-readable message describing the result.
   * May be null for ALLOWED status.
   */
  public String getMessage()
  {
    return _message;
  }
  
  // ==================== Factory Methods ====================
  
  /**
   * Create an "allowed" result.
   */
  public static PrivilegeCheckResult allowed()
  {
    // An allowed result carries no message.
    return new PrivilegeCheckResult(true, Status.ALLOWED, null);
  }
  
  /**
   * Create a "requires login" result.
   */
  public static PrivilegeCheckResult requiresLogin()
  {
    // The built-in denial messages are fixed English strings, not taken from TextFactory.
    return new PrivilegeCheckResult(false, Status.REQUIRES_LOGIN,
      "Please login to your account to access this feature");
  }
  
  /**
   * Create a "requires subscription" result.
   */
  public static PrivilegeCheckResult requiresSubscription()
  {
    return new PrivilegeCheckResult(false, Status.REQUIRES_SUBSCRIPTION,
      "This feature requires an active license");
  }
  
  /**
   * Create a "requires upgrade" result.
   */
  public static PrivilegeCheckResult requiresUpgrade()
  {
    return new PrivilegeCheckResult(false, Status.REQUIRES_UPGRADE,
      "Your current plan does not include this feature");
  }
  
  /**
   * Create a custom denial result.
   * 
   * @param status the denial status (should not be ALLOWED)
   * @param message the message describing the denial
   * @return the denial result
   * @throws IllegalArgumentException if status is ALLOWED
   */
  public static PrivilegeCheckResult denied(Status status, String message)
  {
    // Only ALLOWED is rejected. The message is stored exactly as passed in.
    if (status == Status.ALLOWED)
      throw new IllegalArgumentException("Cannot create denied result with ALLOWED status");
    
    // Every result created here reports isAllowed() as false.
    return new PrivilegeCheckResult(false, status, message);
  }
}
