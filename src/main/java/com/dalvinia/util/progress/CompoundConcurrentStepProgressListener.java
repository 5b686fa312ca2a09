/*
 * Fans each progress event out to an array of child listeners, calling them in array order.
 * addListener and removeListener assign the array that ArrayUtils returns, and each event loop
 * iterates over the array it read when it started.
 */
package com.dalvinia.util.progress;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.util.ListenerManager;

public class CompoundConcurrentStepProgressListener
  implements ConcurrentStepProgressListener,
             ListenerManager<ConcurrentStepProgressListener>
{
  //=========================================================================
  // ListenerManager METHODS
  //=========================================================================

  public void addListener(final ConcurrentStepProgressListener listener)
  {
    if (listener == null)
      throw new NullPointerException("listener");
    // Null is rejected so the event loops never call through a null entry.
    _children = ArrayUtils.addTo(_children,listener);
  }

  public void removeListener(final ConcurrentStepProgressListener listener)
  {
    _children = ArrayUtils.removeFrom(_children,listener);
  }

  //=========================================================================
  // ProgressListener METHODS
  //=========================================================================

  public void stepCompleted()
  {
    // An exception thrown by one child ends the loop, so children after it do not get the event.
    for (final ConcurrentStepProgressListener listener : _children)
      listener.stepCompleted();
  }

  public void checkForCancellation()
    throws CancelledOperationException
  {
    // The first child that throws CancelledOperationException ends the check, and later children
    // are not asked.
    for (final ConcurrentStepProgressListener listener : _children)
      listener.checkForCancellation();
  }
  public void stepFailed(final Exception ex)
  {
    for (final ConcurrentStepProgressListener listener : _children)
      listener.stepFailed(ex);
  }
  
  //=========================================================================
  // FIELDS
  //=========================================================================

  private ConcurrentStepProgressListener[] _children = NO_CHILDREN;
  /**
   * A shared empty array is the starting value, so the loops run without null checks when there
   * are no children.
   */
  private static final ConcurrentStepProgressListener[] NO_CHILDREN
    = new ConcurrentStepProgressListener[0];
}
