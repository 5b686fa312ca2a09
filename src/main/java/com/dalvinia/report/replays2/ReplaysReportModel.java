/*
 * Gathers the replays for a replays report. It builds one TestcaseReportModel per replay, in input
 * order, and records its creation time, which becomes the report name. The success and error
 * counts are computed again from each model's error list on every call.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.DateUtil;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.List;

public class ReplaysReportModel {
  private long _timestamp;
  private HTTPTestCaseReplay[] _replay_list;
  private List<TestcaseReportModel> _replay_models;

  public ReplaysReportModel(HTTPTestCaseReplay[] replays) {
    _replay_list = replays;
    _replay_models = new ArrayList<TestcaseReportModel>();

    for(HTTPTestCaseReplay replay : _replay_list) {
      _replay_models.add(new TestcaseReportModel(replay));
    }

    // The timestamp is taken once, so getName returns the same string on every call.
    _timestamp = System.currentTimeMillis();
  }

  public String getName() {
    return DateUtil.toTimeDateString(_timestamp);
  }

  public int getNumberReplays() {
    return _replay_list.length;
  }

  public int getNumberSuccessfulReplays() {
    int num = 0;

    for(TestcaseReportModel replay : _replay_models) {
      // A replay counts as successful only if its error list is empty.
      if (replay.getErrors().size() == 0) {
        num++;
      }
    }

    return num;
  }

  /**
   * Replays with 0, 2 and 3 errors give a total of 5, while only one of them counts as successful.
   */
  public int getTotalErrors() {
    int errors = 0;

    for(TestcaseReportModel replay : _replay_models) {
      errors += replay.getErrors().size();
    }

    return errors;
  }

  public List<TestcaseReportModel> getReplays() {
    return _replay_models;
  }
}
