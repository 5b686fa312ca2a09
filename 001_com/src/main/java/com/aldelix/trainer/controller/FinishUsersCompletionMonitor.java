/*
 * Tracks a load test that ends when every simulated user has finished, by copying the live
 * TOTAL_USERS metric into an atomic counter. The constructor seeds the counter with the planned
 * total from the distribution map. It then subscribes a synchronizer that updates the counter as
 * samples arrive, and replays the latest existing sample so the counter is current at once.
 * Progress is the share of users that are no longer active.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.concurrent.atomic.AtomicInteger;

class FinishUsersCompletionMonitor extends TestCompletionMonitor
{

  public FinishUsersCompletionMonitor(LiveUserDistributionMap map)
  {
    _total_users = map.getUserDistribution().getTotalUsers();
    _active_users.set(_total_users);
    
    // Subscribing and replaying the last sample happen under the storage modification lock, so
    // other holders of that lock see them as one step.
    synchronized(MetricStorageService.getModificationLock())
    {
      LiveMetricService service = LiveMetricService.getActiveInstance();
      TestSummaryMetricDefinition definition = service.getTest().getDefinition().getTestSummaryDefinition();
      try
      {
        MetricSetListener listener = 
          new LastSampleIntegerSynchronizer(definition,
              PredefinedMetricDefinition.TOTAL_USERS, _active_users);
            
        service.subscribeTo(definition.getSetId(), listener);
        
        IMetricSet set = service.getLiveSetMap().getSet(definition.getSetId());
        ISample lastsample = set.getLastSample();
        if(lastsample != null)
          listener.sampleAdded(set, lastsample);
      }
      catch(IllegalArgumentException iae)
      {
        Debug.log.out("FinishUsersCompletionMonitor - unable to monitor test results",iae);
        // With no listener in place the counter would never move. Zeroing it makes isComplete
        // report true at once.
        _active_users.set(0);
      }
        
    }
  }
  
  
  
  
  public int pollPercentComplete()
  {
    // A test with no users counts as finished, which also keeps the division below from using
    // zero.
    if( _total_users == 0) return 100;
    // For example, 40 total users with 10 still active gives (40-10)*100/40 = 75.
    return (_total_users - _active_users.get())*100 / _total_users;
  }

  @Override
  public boolean isComplete()
  {
    return _active_users.get() <= 0;
  }
  
  public TestDurationConfiguration getSource()
  {
    return null;
  }
  
  private final AtomicInteger _active_users = new AtomicInteger();
  private final int _total_users;
}
