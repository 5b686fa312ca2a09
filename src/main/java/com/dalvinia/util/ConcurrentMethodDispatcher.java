package com.dalvinia.util;

/**
 * A method dispatcher whose targets may be added and removed from any thread while calls are
 * dispatched on others. Registration is serialized, but a dispatch works on a snapshot of the
 * targets taken without holding the lock during the calls, so a slow listener blocks neither
 * registration nor other dispatches.
 */
public class ConcurrentMethodDispatcher extends MethodDispatcher
{
	public ConcurrentMethodDispatcher(Class target_interface)
	{
		super(target_interface);
	}

	public ConcurrentMethodDispatcher(Class target_interface, boolean rethrow_any_runtime_exception)
	{
		super(target_interface, rethrow_any_runtime_exception);
	}

	@Override
	public synchronized void addTarget(Object target_obj)
	{
		super.addTarget(target_obj);
	}

	@Override
	public synchronized void removeTarget(Object target_object)
	{
		super.removeTarget(target_object);
	}

	@Override
	public synchronized boolean hasTargets()
	{
		return super.hasTargets();
	}

	/** The snapshot is taken under the lock; the calls themselves are not. */
	@Override
	protected synchronized Object[] getListenerTargets()
	{
		return super.getListenerTargets();
	}
}
