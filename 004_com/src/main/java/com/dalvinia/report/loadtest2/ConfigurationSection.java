/*
 * Report section rendered with the loadtest/Configuration.html template, describing how the load
 * test was configured. When the result has compacted test plan steps, it publishes one group of
 * strings per step under the ids step0, step1 and so on. It then adds those ids as step_list and
 * sets old_profile to false. Otherwise it sets old_profile to true and fills flat keys from the
 * analysis config's LoadTestConfigurationModel strings. In both cases the testcase_table is added
 * from the profile entries.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.factories.TestPlanStepCompactor;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationSection extends ReportSection
{
	public ConfigurationSection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		_analysis = analysis;
	}

	@Override
	protected String getTemplateName()
	{
		return "loadtest/Configuration.html";
	}

	@Override
	public String getTitle()
	{
		return TextFactory.getText("Load_Configuration");
	}

	@Override
	public String getDescription()
	{
		return TextFactory.getText("ConfigurationSection.description");
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider)
	{
		super.initializeDataProvider(provider);
		// Steps are compacted before display, so the number of step entries can be smaller than
		// the raw test plan.
		List<IHumanReadableTestPlanStep> steps = TestPlanStepCompactor.compact(_analysis.getResult().getTestPlanSteps());
		// A null or empty step list falls back to the old flat profile keys.
		if (steps != null && steps.size() > 0)
		{
			provider.addBoolean("old_profile", false);
			List<String> step_ids = new ArrayList<String>(); 
			int          index    = 0;
			for (IHumanReadableTestPlanStep step : steps)
			{
				// Ids follow list order, e.g. the third step gives "step2", whose values are
				// stored as "step2.start_time", "step2.description" and "step2.duration".
				String step_id = "step" + index;
				step_ids.add(step_id); 
				String start_time = DateUtil.toDurationString(step.getStartTimeMillis(),3);
				// An empty start-time string is shown as "0:00" instead. The duration below gets
				// no such substitute.
				if (start_time.length() == 0) {
					start_time = "0:00";
				}
				provider.addString(step_id+".start_time",start_time);
				provider.addString(step_id+".description",step.getName());
				provider.addString(step_id+".duration"  ,DateUtil.toDurationString(step.getDurationMillis(),3));
				index++;
			}
			// The template can reach each step's keys only through these ids.
			provider.addStringList("step_list", step_ids);
		}
		else
		{
			provider.addBoolean("old_profile", true);
			provider.addString("test_duration",_analysis.getConfig().getTestDuration());
			provider.addString("start_users" ,_analysis.getConfig().getStartUsers());
			provider.addString("increment"   ,_analysis.getConfig().getIncrementDescription());
			provider.addString("limit_users" ,_analysis.getConfig().getLimitToUsers());
			// The estimate is a number rather than a string, so it is formatted here.
			provider.addString("est_users"  ,NumberUtil.formatInteger(_analysis.getConfig().getEstimatedEndUsers()));
		}
		provider.addTable("testcase_table",new TabularDataListProvider(_analysis.getProfileEntryProvider(),
			getReport().getMetricRenderingContext()));
	}

	private LoadtestAnalysisFacade _analysis;

	/**
	 * Passed to the parent constructor as this section's id.
	 */
	public static final String REPORT_ID = "configuration";
}
