/*
 * Produces the report's Performance Goals section, plus shared data that lists, for each user
 * level, the items that failed their goals and the items that could not be evaluated. The
 * constructor also adds the section to the report index under REPORT_ID.
 * initializeSharedDataProvider stores the counts for each level and one link for each item, under
 * keys such as shared.perfgoals.level2.failed1. The link text comes from getSectionLink, which
 * adds a prefix naming the kind of item. When Lite restrictions are on, nothing beyond the base
 * entries is stored.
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

public class PerformanceGoalsSection extends ReportSection 
{
  private LoadtestAnalysisFacade _analysis;
  
  public static final String REPORT_ID = "PerformanceGoals";
  
  public PerformanceGoalsSection(ReportSection parent, 
                                 LoadtestAnalysisFacade analysis)
  {
    super(parent, REPORT_ID);
    
    _analysis = analysis;
    
    // The section is entered in the index during construction, before any data provider is set up.
    getReport().getIndex().addEntry(REPORT_ID, this);
  }
  
  public String getTitle() { return TextFactory.getText("Performance_Goals"); }
  public String getDescription() 
  {
    return TextFactory.getText("PerformanceGoalsSection.description");
  }
  
  protected String getTemplateName() { return "loadtest/PerformanceGoals.html"; }
  
  /**
   * For example, a page item gives the localized word Page, a colon and then the base link. Any
   * object that is neither a page nor a transaction gets the base result unchanged.
   */
  public String getSectionLink(Object section_object)
  {
    String link_name = super.getSectionLink(section_object);
    
    // if this section defines link, it needs to be prefixed with some text
    // depending on the type of report object before returning
    
    if(section_object instanceof PageAnalysisFacade)
    {
      return TextFactory.getText("Page") + ": " + link_name;
    }
    else if(section_object instanceof TransactionAnalysisFacade)
    {
      return TextFactory.getText("Transaction") + ": " + link_name;
    }
    
    return link_name;
  }
  
  public void initializeSharedDataProvider(ReportDataProvider provider)
  {
    super.initializeSharedDataProvider(provider);
    
    // The early return also skips the shared.perfgoals.levels list, so in Lite mode that key is
    // absent rather than empty.
    if(_analysis.areLiteRestrictionsEnabled())
    {
      // in Lite mode, return before loading any performance goals data
      return;
    }
    
    List<String> levels = new ArrayList<String>();
    int level_num = 1;
    
    for(PerformanceGoalUserLevelSummary level : _analysis.getPerformanceGoalSummary().getUserlevelSummaries())
    {
      // Keys are numbered from 1 in the order of the summary. For example, the second level gives
      // shared.perfgoals.level2, with entries such as shared.perfgoals.level2.num_failed.
      String level_key = "shared.perfgoals.level"+level_num;
      levels.add(level_key);
      
      provider.addString(level_key+".userlevel", level.getUserLevel().toString());
      provider.addInteger(level_key+".num_failed", level.getNumberItemsFailed());
      provider.addInteger(level_key+".num_noeval", level.getNumberItemsNotEvaluated());
      
      List<String> failed_items = new ArrayList<String>();
      int item_num = 1;
      
      for(Object item : level.getItemsFailed())
      {
        String item_key = level_key + ".failed" + item_num;
        provider.addLink(item_key, getSectionLink(item));
        failed_items.add(item_key);
        item_num++;
      }
      
      // Unlike the levels list, a failed list is stored only when it has entries. A level with no
      // failures therefore has no .failed key at all.
      if(failed_items.size() > 0)
      {
        provider.addStringList(level_key+".failed", failed_items);
      }
      
      List<String> noeval_items = new ArrayList<String>();
      // The counter is reset here so that the noeval keys also start at 1.
      item_num = 1;
      
      for(Object item : level.getItemsNotEvaluated())
      {
        String item_key = level_key + ".noeval" + item_num;
        provider.addLink(item_key, getSectionLink(item));
        noeval_items.add(item_key);
        item_num++;
      }
      
      if(noeval_items.size() > 0)
      {
        provider.addStringList(level_key+".noeval", noeval_items);
      }
      
      level_num++;
    }
    
    provider.addStringList("shared.perfgoals.levels", levels);
  }
}
