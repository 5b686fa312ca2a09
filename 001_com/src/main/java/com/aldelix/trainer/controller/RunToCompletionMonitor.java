/*
 * Monitors a load test that ends when every load profile entry has run its maximum number of
 * repeats, or earlier once the stepped plan's total duration has passed. The constructor requires
 * the live metric service to be watching this same result. It subscribes synchronizers that copy
 * the cumulative page counter and each entry's TOTAL_COMPLETIONS into atomic fields, and it sums
 * the pages the whole run should complete. Progress prefers page counts, falls back to repeat
 * counts, and never reports less than the wrapped stepped monitor's time-based estimate.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.CumulativeLongSampleSynchronizer;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunToCompletionMonitor extends TestCompletionMonitor
{ 
  public RunToCompletionMonitor(LoadtestResult result)
	{
	  LiveMetricService service = LiveMetricService.getActiveInstance();
	  // Subscriptions go to the active service, so a different test would feed counts from the
	  // wrong run.
	  if(!service.getTest().equals(result))
	  {
	    throw new IllegalStateException("LiveMetricService not configured to monitor requested test");
	  }
	  
    TestSummaryMetricDefinition testdef =
      result.getDefinition().getTestSummaryDefinition();
    
    AtomicLong pages_completed = null;
    int pages_completed_index = 
      testdef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
    // A negative index means the summary has no PAGES_COMPLETED metric. The field then stays null
    // and progress uses repeat counts instead.
    if(pages_completed_index >= 0)
    {
      pages_completed = new AtomicLong();
      service.subscribeTo(testdef.getSetId(), 
              new CumulativeLongSampleSynchronizer(pages_completed_index, pages_completed));
    }
    else
    {
      Debug.log.out("RunToCompletionMonitor - test " + result.getName() + " does not define PAGES_COMPLETED counter, using repeats");
    }
    _pages_completed = pages_completed;
      
    
    List<ProfileEntryMetricSetDefinition> profile_definition_list =  
      testdef.getProfileEntryDefinitions();
    
    long req_page_completions = 0;
    _required_profile_repeats = new int[profile_definition_list.size()];
    _completed_profile_repeats = new AtomicInteger[_required_profile_repeats.length];
    
    ListIterator<ProfileEntryMetricSetDefinition> definitions = 
      profile_definition_list.listIterator();
    
    while(definitions.hasNext())
    {
      ProfileEntryMetricSetDefinition def = definitions.next();
      
      LoadProfileEntry entry = def.getProfileEntry();
      int repeats = entry.getMaximumRepeats();
      // previousIndex after next() is the position of the definition just returned, which keeps
      // both arrays aligned with the definition list.
      int index = definitions.previousIndex();
      _required_profile_repeats[index] = repeats;
      AtomicInteger completed = new AtomicInteger();
      _completed_profile_repeats[index] = completed;
      
      // Casting to long before multiplying keeps large products from overflowing int. For example,
      // entries of 5 repeats of 4 pages and 2 repeats of 3 pages need 5*4 + 2*3 = 26 page
      // completions.
      req_page_completions += (long)repeats * entry.getITestcase().getNumberPages();
      
      service.subscribeTo(def.getSetId(),
          new LastSampleIntegerSynchronizer(def, 
              PredefinedMetricDefinition.TOTAL_COMPLETIONS,
              completed));
    }
    
    _required_page_completions  = req_page_completions;
    
    _alternate_monitor = new SteppedTestPlanCompletionMonitor(result);
	}
	
	public int pollPercentComplete()
	{
	  long requirement = _required_page_completions;
	  long completed;
	  
	  // A zero page requirement, from no entries or no pages, falls back to repeat counts, as does
	  // a missing page counter.
	  if(_pages_completed != null && requirement > 0)
	    completed = _pages_completed.get();
	  else
	  {
      requirement = ArrayUtils.longSum(_required_profile_repeats);
      completed = ArrayUtils.longSum(_completed_profile_repeats);
	  }
	 
		// For example, 13 of 26 pages gives 50. If the stepped monitor reports 60, then 60 is
		// returned.
		int result = requirement == 0 ? 100 : (int)(completed * 100 / requirement);
		result = Math.max(_alternate_monitor.pollPercentComplete(), result);
		return result;
	}

	public boolean isComplete()
	{
		if(_alternate_monitor.isComplete())
		{
			return true;
		}
		
		// Each entry must reach its own required repeats, so one short entry keeps the test
		// running. With no entries, the loop is skipped and the result is true.
		for(int index = _required_profile_repeats.length -1; index >= 0; index--)
		{
			if(_completed_profile_repeats[index].get() < _required_profile_repeats[index])
				return false;
		}
		return true;
	}
	
	public TestDurationConfiguration getSource()
	{
		return new RunToCompletionConfiguration();
	}
	
	private final int[] _required_profile_repeats;
	private final AtomicInteger[] _completed_profile_repeats;
	private final long _required_page_completions;
	private final AtomicLong _pages_completed;
	
	private final SteppedTestPlanCompletionMonitor _alternate_monitor;
}
