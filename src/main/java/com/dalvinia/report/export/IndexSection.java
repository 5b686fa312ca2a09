/*
 * Supplies the non-navigable index page template with the report name and the default section's
 * id, with header and footer rendering turned off.
 */
package com.dalvinia.report.export;

import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class IndexSection extends ReportSection
{

  public IndexSection(ReportSection parent)
  {
    super(parent, ID);
  }

  protected String getTemplateName()
  {
    return "export/index.html";
  }

  public boolean isNavigable()
  {
    return false;
  }

  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    super.initializeDataProvider(provider);
    provider.addString("index.report_name", getReport().getName());
    // Requires the report to have a default section; a null one throws a NullPointerException
    // here.
    provider.addString("index.default_section_id", getReport().getDefaultSection().getId());
    provider.setHeaderFooterRenderingEnabled(false);
  }

  private static final String ID = "index";
}
