/*
 * Footer section rendered from the footer template; it is left out of navigation and always
 * reports itself as shown in its parent.
 */
package com.dalvinia.report.builder;

public class FooterSection extends ReportSection
{
  public static final String NAME = "footer";
  
  public FooterSection(ReportSection parent)
  {
    super(parent, NAME);
  }

  protected String getTemplateName()
  {
    return "modernized-Footer.ftl";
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
