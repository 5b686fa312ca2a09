package com.aldelix.trainer.controller.engines;

import com.dalvinia.util.Version;

/**
 * Read/write and format version file in Engine application directory
 */
public class EngineVersionFile
{
  
  private static final String VERSION_PREFIX = "Version=";

  /**
   * Return a Version given a version file string
   */
  public static Version fromVersionString(String s)
  {
    // Removes every occurrence of the prefix, not just a leading one. Text without the prefix
    // passes through unchanged.
    String version_text = s.replace( VERSION_PREFIX, "" );
    return new Version( version_text );
  }

  /**
   * Return a properly formatted version string
   */
  public static String toVersionString(Version v)
  {
    return VERSION_PREFIX + v.toString();
  }

}
