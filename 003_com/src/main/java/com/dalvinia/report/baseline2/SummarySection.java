/*
 * A report section named "Summary" that renders the baseline summary template. Its getters turn
 * figures from the baseline report model into localized sentences: the peak user count, whether
 * the peak-user analysis failed any goals, and the overall goal percentage from the profile goal
 * analysis. registerData makes the whole model available to the template.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class SummarySection extends ReportSection
{
    public static final String NAME = "Summary";

    public SummarySection(ReportSection parent, BaselineReportModel model)
    {
        super(parent, NAME);

        _model = model;
    }

    @Override
    protected String getTemplateName()
    {
        return "baseline/Summary.html";
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Summary");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("Baseline.Summary.description");
    }

    public String getRequirementsDescription()
    {
        return TextFactory.getText("Baseline.Summary.requirements_description", _model.getPeakUsers());
    }

    public String getUserAnalysisGoalStatus()
    {
        // Only the failed-goals flag chooses between the two message keys; no counts are shown.
        if (_model.getPeakUserAnalysis().hasFailedGoals())
        {
            return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_failed");
        }
        return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_met");
    }

    public String getGoalPercentageStatus()
    {
        return TextFactory.getText("Baseline.Summary.goals_percentage", _model.getProfileGoalsAnalysis().getGoalSummary());
    }

    @Override
    protected void registerData(HashMap data_map)
    {
        // The base entries are registered first, and the model is then added under the key "data"
        // for the template to use.
        super.registerData(data_map);

        data_map.put("data", _model);
    }

    private BaselineReportModel _model;
}
