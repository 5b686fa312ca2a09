package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;

/**
 * Handles saving a wrapped sample, allowing for storing the connection ID along
 * with the sample in the metric set.
 * 
 * 
 */
public class WrappedSampleSaveEvent extends LockedMetricEvent
  {
  /**
   * Both arguments are checked eagerly, so a null fails here and not later when the event runs.
   */
  public WrappedSampleSaveEvent(SaveSchedulingPriority save_scheduling_priority, SampleIdWrapper addable, MetricSetMap target)
    {
    super(save_scheduling_priority);
    if (addable == null | target == null)
      throw new NullPointerException();
    _addable = addable;
    _target = target;
    }

  /**
   * The base locked work runs first, then the wrapped sample is added to the target map.
   */
  protected void runLocked()
    {
    super.runLocked();
    _addable.addToMetricSetSet(_target);
    }

  protected final SampleIdWrapper _addable;
  protected final MetricSetMap _target;
  }
