/*
 * Renders the performance-goals part of a load test report. The constructor registers the section
 * in the report index under its string ID. When shared data is initialized, the goal summary is
 * flattened into numbered keys: each user level gets its name, failed and not-evaluated counts,
 * and one link per failed or not-evaluated item. List keys hold the generated key names so the
 * template can iterate them. getSectionLink supplies those item links and prefixes them with a
 * localized kind label for pages and transactions.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Report section for performance goals.
 */
public class PerformanceGoalsSection 
	extends ReportSection
{
	private LoadtestAnalysisFacade _analysis;
	public static final String REPORT_ID = "PerformanceGoals";
	
	public PerformanceGoalsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		_analysis = analysis;

        // The index entry is keyed by the REPORT_ID string, not by an analysis object as in
        // PagesPageSection.
        getReport().getIndex().addEntry(PerformanceGoalsSection.REPORT_ID, this);
	}

	@Override
	public String getTitle()
	{
		return TextFactory.getText("Performance_Goals");
	}
	
	@Override
	public String getDescription()
	{
		return TextFactory.getText("PerformanceGoalsSection.description");
	}
	
	@Override
	protected String getTemplateName()
	{
		return "loadtest/PerformanceGoals.html";
	}

	@Override
	public String getSectionLink(Object key)
	{
		// For a PageAnalysisFacade key the result is the localized "Page" text, then ": ", then
		// the superclass link. Keys of any other type get the superclass link unchanged.
		String link = super.getSectionLink(key);
		if (key instanceof PageAnalysisFacade) {
			return new StringBuilder().append(TextFactory.getText("Page")).append(": ").append(link).toString();
		}
		else if (key instanceof TransactionAnalysisFacade) {
			return new StringBuilder().append(TextFactory.getText("Transaction")).append(": ").append(link).toString();
		}
		else {
			return link;
		}
	}
	
	@Override
	public void initializeSharedDataProvider(ReportDataProvider provider)
	{
		super.initializeSharedDataProvider(provider);
		
		// With lite restrictions on, only the superclass's shared values are added, so no
		// shared.perfgoals key exists, not even the levels list.
		if (_analysis.areLiteRestrictionsEnabled()) {
			return;
		}
		
		List<String> levels = new ArrayList<String>();
		int level_num = 1;
		for (PerformanceGoalUserLevelSummary level : _analysis.getPerformanceGoalSummary().getUserlevelSummaries()) {
			// Levels are numbered from 1 in summary order, so the second level's count lands under
			// shared.perfgoals.level2.num_failed.
			String level_key = new StringBuilder("shared.perfgoals.level").append(level_num).toString();
			levels.add(level_key);
			
			provider.addString(new StringBuilder(level_key).append(".userlevel").toString(), level.getUserLevel().toString());
			provider.addInteger(new StringBuilder(level_key).append(".num_failed").toString(), level.getNumberItemsFailed());
			provider.addInteger(new StringBuilder(level_key).append(".num_noeval").toString(), level.getNumberItemsNotEvaluated());

			List<String> failed_items = new ArrayList<String>();
			int item_num = 1;
			for (Object item : level.getItemsFailed()) {
				// The first failed item of level 1 becomes a link under
				// shared.perfgoals.level1.failed1, and that key is collected for the level's
				// .failed list.
				String item_key = new StringBuilder(level_key).append(".failed").append(item_num).toString();
				provider.addLink(item_key, getSectionLink(item));
				failed_items.add(item_key);
				item_num++;
			}
			// The .failed list is added only when at least one item failed, so for a level with no
			// failures the key is missing rather than empty.
			if (failed_items.size() > 0) {
				provider.addStringList(new StringBuilder(level_key).append(".failed").toString(), failed_items);
			}
			
			List<String> noeval_items = new ArrayList<String>();
			item_num = 1;
			for (Object item : level.getItemsNotEvaluated()) {
				String item_key = new StringBuilder(level_key).append(".noeval").append(item_num).toString();
				provider.addLink(item_key, getSectionLink(item));
				noeval_items.add(item_key);
				item_num++;
			}
			// The same rule holds for .noeval: with no unevaluated items the list key is never
			// written.
			if (noeval_items.size() > 0) {
				provider.addStringList(new StringBuilder(level_key).append(".noeval").toString(), noeval_items);
			}
			
			level_num++;
		}
		// In the non-lite case this list is always written, even when the summary has no user
		// levels.
		provider.addStringList("shared.perfgoals.levels", levels);
	}
}
