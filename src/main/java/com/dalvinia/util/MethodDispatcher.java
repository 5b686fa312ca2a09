package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
This class is used by code to call back a method that is specified by an
interface and {@link IllegalArgumentException} is thrown when adding
an object that does not implement the required interface.
To use this mechanism, pass your listener object into the moethd
{@link #addTarget(java.lang.Object)}.

<BR><BR>WARNING: If you change {@link #setDispatchingEnabled}
after initialized it may take you some time to figure out what is happening
when you don't get any callbacks.
 */

public class MethodDispatcher implements InvocationHandler, ListenerManager<Object>
{
   /** Sets up the method dispatcher for a set of target classes to be added
    * with {@link #addTarget(Object)}. Exceptions thrown by listeners are not
    * rethrown.
    * @param target_interface Any object added to this dispatcher
    * <B>must</B> implement this interface,other an Exception is thrown.
     */
    public MethodDispatcher(Class target_interface)
    {
        _target_interface = target_interface;
    }//constructor

   /** Sets up the method dispatcher for a set of target classes to be added
    * with {@link #addTarget(Object)}.
    * @param target_interface Any object added to this dispatcher
    * <B>must</B> implement this interface,other an Exception is thrown.
    * @param rethrow_any_runtime_exception True causes exceptions thrown by
    *					listener objects to be rethrown by this dispatcher.
     */
   public MethodDispatcher(Class target_interface, boolean rethrow_any_runtime_exception)
	{
      _target_interface = target_interface;
      _rethrow_exceptions= rethrow_any_runtime_exception;
	}//MethodDispatcher()
	
   /** Adds an object to be notified when a method of the target
	 * interface is called.
	 * @param target_obj An instance of the target interface.
    */
	public void addTarget(Object target_obj)
	{
		if(_targets == null)
			_targets = new ArrayList(3);
		//do not add duplicates
		if(_targets.contains(target_obj))
			return;
		if(!_target_interface.isInstance(target_obj))
         throw new IllegalArgumentException("The target does not implement the required interface: " +
                                            _target_interface);
			
		_targets.add(target_obj);

		// Drops the cached snapshot. An array already handed to a running invoke() is left
		// untouched, so adding or removing targets from inside a callback does not disturb that
		// dispatch.
		_target_list = null;
	}//addTarget()

   /** Removes an object
	 * from the list of targets so that it no longer receives
	 *  method notificiations.
	 */
	public void removeTarget(Object target_object)
	{
		if(_targets == null)
			return;
			
		if(_targets.remove(target_object))
		{
			_target_list = null;
		}//if
	}//removeTarget()

   @Override
   public final void addListener(Object obj)
	{
      addTarget(obj);
   }//addListener()

   @Override
   public final void removeListener(Object obj)
	{
      removeTarget(obj);
   }//removeListener()

   protected Object[] getListenerTargets()
	{
		if(!_enabled)
			return null;

		// The snapshot is built lazily, including after deserialization, since _target_list is
		// transient.
		if(_target_list == null && _targets != null)
			_target_list = _targets.toArray();
		return _target_list;
   }//getListenerTargets()

	@Override
	public Object invoke(Object proxy, Method m, Object[] args)
	throws Throwable
	{
		// equals, hashCode and toString concern the proxy itself, not its targets.
		if(m.getDeclaringClass() == Object.class)
			return m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(this, args);
		Object[] targets = getListenerTargets();
		//nothing to do if they are all disabled
		if(targets == null)
			return null;
			
		Object return_value = null;
		int first_index = -1;
		Object[] all_return_values = null;
		Throwable first_throwable = null;
		for(int i = 0; i < targets.length; ++i)
		{
			try
			{
				final Object target = targets[i];
				//listeners are allowed to be null
				if(target == null)
					continue;
					
				Object rval = m.invoke(target, args);
				if(rval == null)
					continue;

				// Result rules: no non-null results give null, and exactly one gives that value
				// itself. Two or more give an Object[] indexed like the targets, with null where a
				// target returned null.
				if(return_value == null)
				{
					return_value = rval;
					first_index = i;
				}//if
				else
				{
					if(all_return_values == null)
					{
						all_return_values = new Object[targets.length];
						// The first result was kept before this array existed, so it is copied in
						// at its own index.
						all_return_values[first_index] = return_value;
					}//if
					all_return_values[i] = rval;
				}//else
			}//try
			catch(InvocationTargetException ite)
			{
				// When rethrowing is on, an exception thrown by a target propagates at once, so
				// later targets are not called.
				if(isRethrowExceptions())
				{
					//get the original cause (if set)
					Throwable cause = ite.getCause();
					if(cause == null)
						cause = ite;
					throw cause;
				}//if

				Debug.log.out("MethodDispatcher.invoke() - uncaught exception!", ite);
			}//catch
			catch(Throwable t)
			{
				// Other failures, such as reflection errors from m.invoke, do not stop the loop.
				// Only the first is kept, to be thrown after all targets have run.
				if(first_throwable == null)
					first_throwable = t;
				Debug.log.out("MethodDispatcher.invoke() - uncaught exception!", t);
			}//catch
		}//for

		//if we are rethrowing exceptions and this listener thew an exception,
		// throw the first exception we got
		if(isRethrowExceptions() && first_throwable != null)
			throw first_throwable;
			
		if(all_return_values != null)
			return all_return_values;

		return return_value;
	}//invoke()
	
	/**
	 * Returns true if this dispatcher will call into all
	 * of the listener objects.
	 */
	public boolean isDispatchingEnabled()
	{
		return _enabled;
	}//isDispatchingEnabled()
	
	/**
	 * Enables or disables callbacks to listener objects.
	 * @param do_calls If false the dispatcher will not call back into
	 *						the added listeners, if true it will.
	 */
	public void setDispatchingEnabled(boolean do_calls)
	{
		_enabled = do_calls;
	}//setDispatchingEnabled()
	
	/**
	 * Exceptions thrown by listener objects are rethrown
	 * up into this dispatcher when this is true.
	 */
	public boolean isRethrowExceptions()
	{
		return _rethrow_exceptions;
	}//isRethrowExceptions()

	/**
	 * Exceptions thrown by listener objects are rethrown
	 * up into this dispatcher when this is true.
	 */
	public void setRethrowExceptions(boolean rethrow_exceptions)
	{
		_rethrow_exceptions = rethrow_exceptions;
	}//setRethrowExceptions()

	public boolean hasTargets()
	{
		return _targets != null && !_targets.isEmpty();
	}//hasTargets()
		
	/**
	 * Use the method dispatcher added to this to get implementation of the interface
	 * that the caller can then call methods from directly.
	 *
	 * @return An object that implements the _target_interface.
	 */
    public static Object getImplementation(MethodDispatcher dispatcher)
	{
		// The proxy sends every call made on it to invoke(), including equals, hashCode and
		// toString, so those calls also reach the targets.
		return Proxy.newProxyInstance(dispatcher._target_interface.getClassLoader(),
                                    new Class[] { dispatcher._target_interface },
                                    dispatcher);
	}//getImplementation()

   /*** Member Data ***/
	
	private ArrayList _targets = new ArrayList(3);
	
	private Class _target_interface = null;

	//true if method callbacks are to be notified
	private boolean _enabled = true;
	
   //exceptions can be rethrown instead of the default action of printing them out
	private boolean _rethrow_exceptions = false;

	//cached array of the targets, rebuilt after the target list changes
	private transient Object[] _target_list = null;
}//class MethodDispatcher
