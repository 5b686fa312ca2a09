/*
 * A thread factory that passes each Runnable through a RunnableDecorator and lets a parent factory
 * build the thread around the decorated result. The parent decides the thread's settings, and the
 * decorator decides what actually runs.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;

public class DecoratedThreadFactory
  implements ThreadFactory
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public DecoratedThreadFactory(final ThreadFactory parent,
                                final RunnableDecorator decorator)
  {
    // Nulls are rejected at construction instead of surfacing on the first newThread call.
    if (parent == null)
      throw new NullPointerException("parent");
    _parent_factory = parent;
    if (decorator == null)
      throw new NullPointerException("decorator");
    _decorator = decorator;
  }

  //=========================================================================
  // ThreadFactory METHODS
  //=========================================================================

  public Thread newThread(final Runnable r)
  {
    // Decoration happens on the calling thread, once per new thread, before the parent factory
    // sees the Runnable.
    return _parent_factory.newThread(_decorator.decorate(r));
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  private final ThreadFactory _parent_factory;
  private final RunnableDecorator _decorator;
}
