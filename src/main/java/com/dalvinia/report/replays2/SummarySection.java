/*
 * Summary section of the replays report. It hands the whole model to the template as "data". It
 * also fills the data provider with the formatted replay counts and with per-replay parent and
 * name strings. These strings are reached through a list of generated keys.
 */
package com.dalvinia.report.replays2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SummarySection extends ReportSection {
  private ReplaysReportModel _model;

  public static final String NAME = "Summary";

  public SummarySection(ReportSection parent, ReplaysReportModel model) {
    super(parent, NAME);
    _model = model;
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Summary");
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("ReplaysReport.summary.description");
  }

  @Override
  protected String getTemplateName() {
    return "replays/Summary.html";
  }

  @Override
  protected void registerData(HashMap report_data) {
    super.registerData(report_data);

    report_data.put("data", _model);
  }

  @Override
  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);

    provider.addString("num_replays", NumberUtil.formatInteger(_model.getNumberReplays()));
    provider.addString("num_success", NumberUtil.formatInteger(_model.getNumberSuccessfulReplays()));
    // "num_fail" holds the total number of errors across all replays, not the number of failed
    // replays. For example, two failing replays with 3 errors each give 6.
    provider.addString("num_fail", NumberUtil.formatInteger(_model.getTotalErrors()));

    List<String> replay_keys = new ArrayList<String>();
    // Keys start at 1, so the first replay's values go to "r1.parent" and "r1.name".
    int replay_index = 1;

    for(TestcaseReportModel replay : _model.getReplays()) {
      String replay_key = "r" + replay_index;
      replay_keys.add(replay_key);

      provider.addString(replay_key + ".parent", replay.getParentName());
      provider.addString(replay_key + ".name", replay.getName());

      replay_index++;
    }

    // The key list keeps the model's replay order, so a consumer can iterate over it and look up
    // each replay's ".parent" and ".name" entries.
    provider.addStringList("replays", replay_keys);
  }
}
