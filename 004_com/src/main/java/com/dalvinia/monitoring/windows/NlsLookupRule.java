package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

abstract class NlsLookupRule
{
  /**
   * Identity rule that returns the English name unchanged.
   */
  public static final NlsLookupRule ENGLISH_NAMING_RULE = 
    new NlsLookupRule()
    {
      @Override
      public String lookupNlsName(String english_name)
      {
        return english_name;
      }};

  /**
   * Return the Localized name from the english_name being passed in.
   * 
   * @param english_name Counter name in English Windows
   * @return Local language & country port of the English name, 
   *         or the original string if lookup failed
   * @throws PerformanceMonitorException 
   */
  protected abstract String lookupNlsName(String english_name) throws PerformanceMonitorException;
  
  /**
   * Return an NLS lookup rule for the given computer.  Currently the English
   * naming rule is returned for every host.
   */
  public static NlsLookupRule getRule(String host)
  {
    // The host is ignored; every host gets the English rule.
    return ENGLISH_NAMING_RULE;
  }
}
