package com.dalvinia.util.threads;

/**
 * Wraps a task in another that adds something around its run, e.g. set-up and clean-up.
 */
public interface RunnableDecorator
{
  /** The task to run in place of r; it runs r. */
  Runnable decorate(Runnable r);
}
