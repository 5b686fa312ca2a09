/*
 * Groups the trend sections of several testcases under one compound section. The constructor adds
 * one child TrendSection per testcase, in array order. The generic section template is used, with
 * localized trend titles.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class TrendMasterSection extends CompoundSection {
  public static final String NAME = "TrendMaster";

  public TrendMasterSection(ReportSection parent, HTTPTestCase[] testcases) {
    super(parent, NAME);

    for(HTTPTestCase testcase : testcases) {
      addSection(new TrendSection(this, testcase));
    }
  }

  @Override
  protected String getTemplateName() {
    return "SimpleSection.html";
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Performance_Trends");
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("ReplaysReport.trend.description");
  }
}
