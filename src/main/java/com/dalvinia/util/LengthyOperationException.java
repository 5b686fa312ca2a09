/*
 * An exception marking a slow operation, on which callers register listeners; completed() stores
 * the result and calls operationCompleted on the listener object obtained from the dispatcher
 * holding those listeners.
 */
package com.dalvinia.util;

public class LengthyOperationException extends Exception {
	public LengthyOperationException()
	{
		super("This operation requires considerable time to complete.");
	}
	
	public Object getResult()
	{
		return _result;
	}
	
	public void completed(Object operator, Object result)
	{
		_result = result;
		_listener.operationCompleted(operator, result);
	}
	
	public void addLengthyOperationListener(LengthyOperationListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeLengthyOperationListener(LengthyOperationListener listener)
	{
		_listener_manger.removeTarget(listener);
	}
	
	private MethodDispatcher _listener_manger = 
		new MethodDispatcher(LengthyOperationListener.class);
	/**
	 * Field initializers run in textual order, so the dispatcher above must exist before this line
	 * asks it for an implementation.
	 */
	protected LengthyOperationListener _listener =
		(LengthyOperationListener)MethodDispatcher.getImplementation(_listener_manger);
	private Object _result;
}
