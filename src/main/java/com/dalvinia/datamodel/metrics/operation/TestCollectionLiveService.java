package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MergerHandler;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;

/**
 * Manages groups of Live & Metrics data.  This service is assigned to a specific test,
 * and provides for getting/setting the sets, and listener registrations, and
 * copying samples to the active sets.  It also manages a group of MetricSetMergers
 * that live-merge sets as they are updated.
 *
 */
public final class TestCollectionLiveService extends LiveMetricService
  {
  /**
   * The live sets must be prepared before the mergers are created, because the mergers are built
   * over _live_sets.
   */
  public TestCollectionLiveService(LoadtestResult test)
    {
    _test = test;

    // create the live->metrics sets
    _live_sets = new MetricSetMap();
    _live_sets.prepareSets(_test.getDefinition());

    // create and register the mergers - save the handle in a struct in the service so we can stop
    _merge_handler = MergeListener.registerListeners(SaveSchedulingPriority.LIVE_MERGE, MetricSetMerger.createMergers(_test.getDefinition(), _live_sets));
    
    }
  
  
  /**
   * The controller is asked to refresh after every change so that it sees the new subscription
   * state.
   */
  public void subscribeTo(int set_id, MetricSetListener listener)
    {
    super.subscribeTo(set_id, listener);
    LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
    }
  
  public void unsubscribeFrom(int set_id, MetricSetListener listener)
    {
    super.unsubscribeFrom(set_id, listener);
    LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
    }
  
  
  /*
   * (non-Javadoc)
   * @see com.dalvinia.datamodel.metrics.operation.LiveMetricService#isSubscribedTo(com.dalvinia.datamodel.metrics.IMetricSet)
   */
  protected boolean isSubscribedTo(IMetricSet set)
    {
    boolean subscribed = false;
    for (MetricSetListener listener : set.getListeners())
      {
      if (listener instanceof MergeListener)
        {
        // a merge listener only counts if its target set is subscribed to
        if (isSubscribedTo(((MergeListener)listener).getMerger().getTargetSet()))
          {
          subscribed = true;
          break;
          }
        }
      else
        {
        subscribed = true;
        break;
        }
      }
    return subscribed;
    }


  /**
   * The merge listeners are stopped before the base class deactivates, so no merge runs into sets
   * that are being torn down.
   */
  protected void deactivate()
    {
    _merge_handler.deactivateListeners();
    super.deactivate();
    }

  
/*-------------------------------------------------------------------------*
 *********************** METHODS FOR EXTERNAL ACCESS ***********************
 *-------------------------------------------------------------------------*/
  public MetricSetMap getLiveSetMap()
    {
    return _live_sets;
    }

  
  public LoadtestResult getTest()
    {
    return _test;
    }
  
  
  /**
   * Recursively walks a metric set's definitions, limiting each set's sample size.
   * @param definition
   * @param sample_limit
   */
  public void applySampleLimitRecursive(MetricSetDefinition definition, Integer sample_limit)
    {
    IMetricSet set = getLiveSetMap().getSet(definition.getSetId());
    if (set != null)
      {
      set.setSampleWindowSize(sample_limit);
      }
    
    if (definition instanceof CompositeMetricSetDefinition)
      {
      CompositeMetricSetDefinition composite_def = (CompositeMetricSetDefinition)definition;
      for (MetricSetDefinition child_def : composite_def.getSubsets())
        {
        applySampleLimitRecursive(child_def, sample_limit);
        }
      }
    }

  

  
/*-------------------------------------------------------------------------*
 ************************ STATE VARIABLES ************************
 *-------------------------------------------------------------------------*/
  private final MergerHandler _merge_handler; // used to deactivate the merge listeners
  
  private final LoadtestResult _test;
  private final MetricSetMap _live_sets;
  }
