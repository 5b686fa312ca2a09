package com.dalvinia.servers;

import com.aldelix.util.TextFactory;

/**
 * simple enumeration used to distinguish which kind of monitor a configuration
 * was created for.
 */
public enum ServerMonitorType
{
  WP_BASIC,
  
  WP_ADVANCED,
  
  HTTP,
  
  WINDOWS_DIRECT,
  
  LEGACY;
  
  /**
   * returns true if the enumeration value is of a type that requires
   * a license
   */
  public boolean requiresLicense()
  {
    // WP_ADVANCED is the only type counted by serversRequiringLicense().
    switch(this)
    {
      case WP_ADVANCED:
      return true;
      
      default:
      return false;
    } // end switch
  } // end requiresLicense
  
  /**
   * return a localized, user-viewable string that describes the monitor type.
   */
  public String toLocalizedString()
  {
    // LEGACY, and any constant not listed below, uses the legacy resource key.
    String resource = "ServerMonitorType.legacy";
    switch(this)
    {
      case WP_BASIC:
      resource = "ServerMonitorType.wp_basic";
      break;
      
      case WP_ADVANCED:
      resource = "ServerMonitorType.wp_advanced";
      break;
      
      case HTTP:
      resource = "ServerMonitorType.http";
      break;
      
      case WINDOWS_DIRECT:
      resource = "ServerMonitorType.windows";
      break;
      
      default:
      break;
    } // end switch
    // The text comes from the localized resource for the chosen key.
    return TextFactory.getText(resource);
  } // end toLocalizedString()
} // end enum ServerMonitorType
