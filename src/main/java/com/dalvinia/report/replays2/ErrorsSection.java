/*
 * Shows a replay's errors by reusing the testcase error section, which is given the replay's
 * testcase. The title names the replay's parent, and the description names the replayed testcase.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;

public class ErrorsSection extends com.dalvinia.report.testcase2.ErrorsSection {
  private HTTPTestCaseReplay _replay;

  public ErrorsSection(ReportSection parent, HTTPTestCaseReplay replay) {
    super(parent, replay.getTestcase());

    _replay = replay;
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Testcase") + ": " + _replay.getParent();
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("Replay") + ": " + _replay.getTestcase().getName();
  }
}
