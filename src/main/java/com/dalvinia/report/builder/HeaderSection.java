/*
 * Header section rendered from the header template; it is left out of navigation and always
 * reports itself as shown in its parent.
 */
package com.dalvinia.report.builder;

public class HeaderSection extends ReportSection
{
  public static final String NAME = "header";
  
  public HeaderSection(ReportSection parent)
  {
    super(parent, NAME);
  }

  protected String getTemplateName()
  {
    return "modernized-Header.ftl";
  }

  public boolean isNavigable()
  {
    return false;
  }

  public boolean isShownInParent()
  {
    return true;
  }
}
