/*
 * Trend section for one testcase that reuses ReplayTrendSection and only changes the title. The
 * title prefixes the testcase's name with the localized word "Testcase".
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase2.ReplayTrendSection;

public class TrendSection extends ReplayTrendSection {
  private HTTPTestCase _testcase;

  public TrendSection(ReportSection parent, HTTPTestCase testcase) {
    super(parent, testcase);
    _testcase = testcase;
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Testcase") + ": " + _testcase.getName();
  }
}
