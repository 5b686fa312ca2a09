package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.TestSummaryMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Saves errors into a live metric set.  Allows for recording errors to failed
 * test results, for instance.
 * 
 */
public class RecordErrorEvent extends LockedMetricEvent
  {
  /**
   * A null test_service is allowed; the service is then looked up when the event runs, not when it
   * is built.
   */
  public RecordErrorEvent(SaveSchedulingPriority save_scheduling_priority, PlaybackError error, LiveMetricService test_service)
    {
    super(save_scheduling_priority);
    _error = error;
    _test_service = test_service;
    }

  protected void runLocked()
    {
    super.runLocked();
    recordError(getService().getTest(), _error);
    }
  
  
  /**
   * Adds the error to the summary set's error list. Returns false if the test summary has no
   * ERROR_LIST metric, otherwise whatever adding a new sample returns, or true if an existing
   * sample took the error.
   */
  public static boolean recordError(LoadtestResult test, com.aldelix.util.Error error)
    {
    TestSummaryMetricDefinition def = test.getDefinition().getTestSummaryDefinition();
    IMetricSet set = test.getMetricSetMap().getSet(def.getSetId());
    int error_index = def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
    if (error_index < 0)
      {
      Debug.log.out("RecordErrorEvent - test results not configured to store errors");
      return false;
      }
      
    boolean success = true;
    boolean add_to_set = true;
    // If the summary has no ELAPSED_TIME metric, this empty sample gets the error and is added to
    // the set as a new sample.
    ISample sample = TestSummaryMetricAccumulator.createEmptySample(test);
    
    // we want to find the latest sample at or prior to the error so it gets
    // recorded with a reasonable point in the test
    int sample_index_elapsed_time = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

    if (sample_index_elapsed_time >= 0)
      {
      sample.setMetric(sample_index_elapsed_time, error.getTime());
      int index = set.findIndexFor(sample);
      // A result of -1 means insertion point 0, so no sample lies at or before the error time.
      if (index != -1)
        {
        if (index < 0)
          {
          // the sample doesn't exist -- the result encodes the insertion point,
          // so flip the bits and subtract 1 to get the sample just before it
          index = ~index;
          // Example: a result of -4 flips to insertion point 3, so the sample at index 2 takes the
          // error.
          index--;
          }
        sample = set.getSample(index);
        // The found sample is changed in place, so it must not be added again.
        add_to_set = false;
        }
      else
        {
        Debug.log.out("RecordErrorEvent - recording engine error without any prior samples to store it in, creating pseudo-sample");
        }
      }

    storeError(sample, error_index, error);
    
    if (add_to_set)
      {
      success = set.addSample(sample);
      }
    return success;
    }


  /**
   * Appends to the sample's error collection if it accepts adds. Otherwise it stores a new list
   * holding any old errors plus this one.
   */
  private static void storeError(ISample sample, int sample_index_playback_error, com.aldelix.util.Error error)
    {
    int collection_size = 1;
    Collection<com.aldelix.util.Error> errors = (Collection<com.aldelix.util.Error>)sample.getMetric(sample_index_playback_error);
    if (errors != null)
      {
      try
        {
        // Size is counted before the add so the copy can be sized if add() throws. Example: 3
        // errors give a capacity of 4.
        collection_size += errors.size();
        errors.add(error);
        return;
        }
      catch (UnsupportedOperationException ex)
        {
        // ignore, go with the full copy if it's immutable
        }
      }
    List<com.aldelix.util.Error> copy = new ArrayList<com.aldelix.util.Error>(collection_size);
    if (errors != null)
      {
      copy.addAll(errors);
      }
    copy.add(error);
    sample.setMetric(sample_index_playback_error, copy);
    }


  /**
   * Falls back to the active service when none was given to the constructor.
   */
  private LiveMetricService getService()
    {
    LiveMetricService service = _test_service;
    if (service == null)
      {
      service = LiveMetricService.getActiveInstance();
      }
    return service;
    }

  
  protected final PlaybackError _error;
  private final LiveMetricService _test_service;
  }
