/*
 * Supplies the summary section of a baseline report: a fixed template path, a localized title and
 * description, and text built from a BaselineReportModel kept from construction. The getters turn
 * the peak user count, the peak user goal outcome and the profile goal summary into localized
 * strings, while registerData hands the template the whole model under the key "data".
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class SummarySection
    extends ReportSection
{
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
		return TextFactory.getText("Baseline.Summary.requirements_description", new Object[]{_model.getPeakUsers()});
	}

	/**
	 * Picks one of two message keys: the failed variant whenever the peak user analysis reports
	 * any failed goal, and the met variant otherwise.
	 */
	public String getUserAnalysisGoalStatus()
    {
		if (_model.getPeakUserAnalysis().hasFailedGoals())
	        return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_failed");
		else
	        return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_met");
	}

	public String getGoalPercentageStatus()
    {
	    return TextFactory.getText("Baseline.Summary.goals_percentage", new Object[]{_model.getProfileGoalsAnalysis().getGoalSummary()});
    }

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
    protected void registerData(HashMap report_data)
	{
	    super.registerData(report_data);
    	report_data.put("data", _model);
    }
    
    private BaselineReportModel _model;

    public static final String NAME = "Summary";
}
