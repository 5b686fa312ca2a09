package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Dispatches events to multiple targets (observers) for the specified
 * event interface.
 */
public class MethodDispatcher implements InvocationHandler, ListenerManager<Object>
{
  private ArrayList _targets = new ArrayList(3);
  private Class _target_interface = null;
  private boolean _enabled = true;
  private boolean _rethrow_exceptions = false;

  /**
   * Cached array copy of _targets, cleared on every change. invoke walks this copy, so adding or
   * removing targets during a dispatch does not affect the current pass.
   */
  private transient Object[] _target_list = null;

  public MethodDispatcher(Class target_interface)
  {
    _target_interface = target_interface;
  }

  public MethodDispatcher(Class target_interface, boolean rethrow_exceptions)
  {
    _target_interface = target_interface;
    _rethrow_exceptions = rethrow_exceptions;
  }

  /** Add a new target to the dispatcher (any non-null object that implements the
  dispatcher's target interface).
  @param target The target.
  @throws IllegalArgumentException Thrown if an illegal target is specified. */
  public void addTarget(Object target)
  {
    if (_targets == null)
      _targets = new ArrayList(3);

    // Duplicates are ignored. A null target fails the isInstance check and is rejected.
    if (_targets.contains(target))
      return;

    if (!_target_interface.isInstance(target))
      throw new IllegalArgumentException("The target does not implement the required interface: " + _target_interface);

    _targets.add(target);

    _target_list = null;
  }

  /** Remove the specified target.
   * @param target The target. */
  public void removeTarget(Object target)
  {
    if (_targets == null)
      return;

    if (_targets.remove(target))
      _target_list = null;
  }

  /** Provides access to the underlying listener collection.
   * Calls {@link #addTarget}.
   * @param listener The target. */
  public final void addListener(Object listener)
  {
    addTarget(listener);
  }

  /** Provides access to the underlying listener collection.
   * Calls {@link #removeTarget}.
   * @param listener The target. */
  public final void removeListener(Object listener)
  {
    removeTarget(listener);
  }

  /**
   * Returns an array of all the targets currently associated with this
   * dispatcher.
   * @return All of the registered targets, or null if dispatching is disabled.
   * @see #addTarget
   */
  protected Object[] getListenerTargets()
  {
    // While disabled, invoke calls no target and returns null.
    if (!_enabled)
      return null;

    if (_target_list == null && _targets != null)
      _target_list = _targets.toArray();

    return _target_list;
  }

  /** Dispatch the event to the target list.
   * @param proxy The proxy class.
   * @param method The method to be called.
   * @param args The callback arguments.
   * @return If more than one target returned a non-null result, an array indexed
   * like the target list holding those results. If only one did, that result.
   * Otherwise, null.
   * @throws Throwable Thrown if <code>rethrowExceptions</code> is enabled and
   * any method via reflection thrown an exception. Otherwise, any exceptions
   * are written to the debug log for information purposes.
   * @see #isRethrowExceptions
   * @see #setRethrowExceptions */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    Object[] target_list = getListenerTargets();
    if (target_list == null)
      return null;

    Object single_result = null;
    int single_result_index = -1;
    Object[] all_results = null;
    Throwable first_ex = null;

    for (int i = 0; i < target_list.length; i++)
    {
      try
      {
        Object target = target_list[i];
        if (target != null)
        {
          // Results are collected by target position. Example: targets returning null, "x", "y"
          // give [null, "x", "y"]; if only "x" were non-null, "x" alone is returned.
          Object result = method.invoke(target, args);
          if (result != null)
          {
            if (single_result == null)
            {
              single_result = result;
              single_result_index = i;
            }
            else
            {
              if (all_results == null)
              {
                all_results = new Object[target_list.length];
                all_results[single_result_index] = single_result;
                all_results[i] = result;
              }
              else
              {
                all_results[i] = result;
              }
            }
          }
        }
      }
      catch (InvocationTargetException ex)
      {
        // With rethrow on, the target's own exception is thrown at once and the remaining targets
        // are skipped. With rethrow off, it is logged and dispatch continues.
        if (isRethrowExceptions())
        {
          Throwable throwable = ex.getCause();
          if (throwable == null)
            throwable = ex;
          throw throwable;
        }
        Debug.log.out("MethodDispatcher.invoke() - uncaught exception!", ex);
      }
      catch (Throwable ex)
      {
        // Other reflection failures do not stop the loop. The first one is thrown after all
        // targets have run, and only when rethrow is on.
        if (first_ex == null)
          first_ex = ex;
        Debug.log.out("MethodDispatcher.invoke() - uncaught exception!", ex);
      }
    }

    if (isRethrowExceptions() && first_ex != null)
      throw first_ex;

    if (all_results != null)
      return all_results;

    return single_result;
  }

  public boolean isDispatchingEnabled()
  {
    return _enabled;
  }

  public void setDispatchingEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /** Returns true if exceptions thrown via a target method call reflection
   * invocation are re-thrown. The default exception rethrow setting is false.
   * @return True if exceptions are re-thrown. */
  public boolean isRethrowExceptions()
  {
    return _rethrow_exceptions;
  }

  public void setRethrowExceptions(boolean rethrow_exceptions)
  {
    _rethrow_exceptions = rethrow_exceptions;
  }

  public boolean hasTargets()
  {
    return _targets != null && !_targets.isEmpty();
  }

  /**
   * Returns a proxy implementing the target interface, defined in the interface's class loader,
   * whose calls are fanned out by invoke.
   */
  public static Object getImplementation(MethodDispatcher dispatcher)
  {
    return Proxy.newProxyInstance(dispatcher._target_interface.getClassLoader(), new Class[]{dispatcher._target_interface}, dispatcher);
  }
}
