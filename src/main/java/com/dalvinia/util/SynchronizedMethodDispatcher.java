/*
 * Makes each dispatcher operation synchronized on this instance, so adding or removing targets,
 * toggling dispatch and invoking never interleave between threads.
 */
package com.dalvinia.util;

import java.lang.reflect.Method;

public class SynchronizedMethodDispatcher extends MethodDispatcher
{
	public SynchronizedMethodDispatcher(Class c)
	{
		super(c);
	}


	@Override
	public synchronized void addTarget(Object listener)
	{
		super.addTarget(listener);
	}


	@Override
	public synchronized void removeTarget(Object listener)
	{
		super.removeTarget(listener);
	}
	
	@Override
	public synchronized boolean hasTargets()
	{
		return super.hasTargets();
	}

	
	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
	{
		// Because invoke holds the same lock, a slow target delays every other call on this
		// dispatcher until it returns.
		return super.invoke(proxy, method, args);
	}


	@Override
	public synchronized void setDispatchingEnabled(boolean dispatching_enabled)
	{
		super.setDispatchingEnabled(dispatching_enabled);
	}
	@Override
	public synchronized boolean isDispatchingEnabled()
	{
		return super.isDispatchingEnabled();
	}
}
