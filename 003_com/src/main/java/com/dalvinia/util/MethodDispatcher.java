package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.Proxy;

/**
 * Distributes method calls to all of its 'registered' targets.  
 * Use <tt>getImplementation()</tt> to obtain an object that implements the target interface;
 * calls made on it are distributed to the registered targets.
 * <br/>
 * If more than one target returns a non-null value, an array holding each target's
 * result at that target's index is returned.
 * <br/>
 * Registered targets must always support the required interface.
 */
public class MethodDispatcher 
implements java.lang.reflect.InvocationHandler 
{
	/**
	 * Creates a dispatcher for the given interface.
	 */
	public MethodDispatcher( final Class< ? > the_target_interface  )
	{
		this._target_interface = the_target_interface;
	}
	/**
	 * Creates a dispatcher for the given interface which, if requested, rethrows the
	 * exceptions of its targets to the caller.
	 */
	public MethodDispatcher( final Class< ? > the_target_interface  , final boolean rethrow_exceptions_to_caller )
	{
		this._target_interface = the_target_interface;
		this._rethrow_exceptions = rethrow_exceptions_to_caller;
	}
	
	public void addTarget( final Object the_target )
	{
		if( this._targets == null ) this._targets = new java.util.ArrayList< Object >( 3 );
		// Duplicates, as judged by equals, are ignored.
		if( this._targets.contains( the_target ) ) return;
		// Checks only the interfaces declared directly on the class and its superclasses, not
		// superinterfaces. Interfaces are compared by name, so a same-named interface from another
		// class loader also matches.
		for( Class< ? > cls = the_target.getClass() ; cls != null ; cls = cls.getSuperclass() )
		{
			final Class< ? >[] interfaces = cls.getInterfaces( );
			for( int index = 0 ; index < interfaces.length ; ++index )
			{
				if( interfaces[index].getName().equals( this._target_interface.getName() ) )
				{
					this._targets.add( the_target );
					// Drops the cached array so the next dispatch snapshots the changed list.
					this._target_list = null;
					return;
				}
			}
		}
		
		// the provided target does not implement the required interface
		//
		throw new IllegalArgumentException( "The target does not implement the required interface: " + this._target_interface ); 
	}
	
	public void removeTarget( final Object the_target )
	{
		if( this._targets == null ) return;
		if( this._targets.remove( the_target ) )
		{
			this._target_list = null;
		}
	}

	protected Object[] getListenerTargets()
	{
		if( this._enabled == false ) return( null );
		// Dispatch iterates this snapshot, so a target added or removed during a call takes effect
		// on the next call.
		if( this._target_list == null && this._targets != null ) this._target_list = this._targets.toArray();
		return( this._target_list );
	}
	
	/**
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public Object invoke( final Object proxy , final java.lang.reflect.Method method , final Object[] args ) 
	throws Throwable
	{
		Object result = null;
		Object[] to_receive_results = null;
		Object result_from = null;
		int iFrom = -1;
		final Object[] listeners = this.getListenerTargets();
		// Disabled dispatch returns null; for a method with a primitive return type, the proxy
		// then throws NullPointerException.
		if( listeners == null ) return( null );
		Throwable thrown = null;
		Object value = null;

		for( int nIndex = 0 ; nIndex < listeners.length ; ++nIndex )
		{
			try
			{
				Object listener = listeners[nIndex];
				if( listener == null ) continue;
				value = method.invoke( listener , args );
				// With one non-null result, that value is returned. With two or more, an Object[]
				// sized to the target count is returned, with null at targets that returned null.
				// A method whose return type cannot hold an Object[] then fails with
				// ClassCastException.
				if( value != null )
				{
					if( result_from == null )		// the most common case
					{
						iFrom = nIndex;
						result_from = value;
					}
					else if( to_receive_results == null )	// second most common case
					{
						to_receive_results = new Object[ listeners.length ];
						to_receive_results[iFrom] = result_from;
						to_receive_results[nIndex] = value;
					}
					else		// already collecting, so store it at this target's index
					{
						to_receive_results[nIndex] = value;
					}
				}
			}
			catch( final java.lang.reflect.InvocationTargetException error )
			{
				// When rethrowing, the first target exception stops dispatch, and later targets
				// are not called. Otherwise the exception is logged and dispatch continues.
				if( this.isRethrowExceptions() )
				{
					Throwable cause = error.getCause();
					if( cause == null ) cause = error;
					throw cause;
				}
				else
				{
					Debug.log.out( "MethodDispatcher.invoke() - uncaught exception!" , error );
				}
			}
			catch( final Throwable error )
			{
				// Other failures, such as reflective access errors, are logged. Only the first is
				// kept, and it is thrown only after every target has run.
				if( thrown == null ) thrown = error;
				Debug.log.out( "MethodDispatcher.invoke() - uncaught exception!" , error );
			}
		}
		
		if( this.isRethrowExceptions() && thrown != null ) 
		{ 
			//todo: handle multiple exceptions somehow?
			throw thrown; 
		}
		
		// plan A is that to_receive_results is null, and result_from is the return value
		// plan B is that to_receive_results is non-null, and we return that
		
		if( to_receive_results != null )
		{
			result = to_receive_results;
		}
		else
		{
			result = result_from;
		}
		return( result );
	}

	public boolean isDispatchingEnabled() { return( this._enabled ); }
	public void setDispatchingEnabled( final boolean do_enable ) { this._enabled = do_enable; }
	public boolean isRethrowExceptions() { return( this._rethrow_exceptions ); }
	public void setRethrowExceptions( final boolean do_caller_may_throw ) { this._rethrow_exceptions = do_caller_may_throw; }
	public boolean hasTargets() { return( this._targets != null && this._targets.isEmpty() == false ); }
	
	/**
	 * Creates a proxy implementing the target interface whose calls are
	 * distributed by the given dispatcher.
	 */
	public static Object getImplementation( final MethodDispatcher dispatcher )
	{
		return Proxy.newProxyInstance( dispatcher._target_interface.getClassLoader() , 
											new Class< ? >[]{ dispatcher._target_interface } , 
											dispatcher ) ;
	}

	private java.util.ArrayList _targets = new java.util.ArrayList( 3 );
	private Class< ? > _target_interface = null;
	private boolean _enabled = true;
	private boolean _rethrow_exceptions = false;
	private transient Object[] _target_list = null;
}
