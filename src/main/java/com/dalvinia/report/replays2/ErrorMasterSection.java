/*
 * Groups the error sections of several replays under one compound section. The constructor adds
 * one child ErrorsSection per replay, in array order. The generic section template is used, with a
 * localized title and description.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class ErrorMasterSection extends CompoundSection {
  public static final String NAME = "ErrorsMaster";

  public ErrorMasterSection(ReportSection parent, HTTPTestCaseReplay[] replays) {
    super(parent, NAME);

    for(HTTPTestCaseReplay testcase : replays) {
      addSection(new ErrorsSection(this, testcase));
    }
  }

  @Override
  protected String getTemplateName() {
    return "SimpleSection.html";
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Errors");
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("ReplaysReport.errors.description");
  }
}
