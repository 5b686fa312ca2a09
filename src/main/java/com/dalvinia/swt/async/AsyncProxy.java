package com.dalvinia.swt.async;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides a proxy for an instance of interface objects. Method calls from the client
 * are automatically synchronized with the SWT event loop.
 * <p>
 * This allows the client to request many changes to the UI, without requiring each
 * call to enqueue a runnable.
 */

public abstract class AsyncProxy implements InvocationHandler
{
	/**
	 * Receives every non-Object interface call, but always later on the display thread and never
	 * on the caller's thread.
	 */
	protected final Object _target;
	
	/**
	 * Requires a non-null target.
	 */
	AsyncProxy(Object target) {
		if(target == null)
			throw new NullPointerException();
		_target = target;
	}
	
	private static final Method EQUALS;
	static {
		try {
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
		}
		catch(NoSuchMethodException nsme) {throw new Error(nsme);}
	}
	
	public Object invoke(final Object proxy, final Method method, final Object[] args)
	throws Throwable {
		// WARNING: Be careful with the invoke chain.
		// Returning the wrong value can cause class cast exceptions in the user
		// code. For example, if the invoke() method returned a non-Boolean when
		// the proxied interface's method returned a Boolean, the user would get
		// a class cast exception. In general, the only correct way to is throw
		// exceptions for problems, return appropriate types when a call is
		// successfully made, or perform the method call on the target interface
		Object result = null;
		// Equality is decided here rather than forwarded to the target, so that two proxies are
		// equal only when they share this handler instance.
		if(method.equals(EQUALS))
			result = checkEquals(args[0]);
		else if(method.getDeclaringClass() == Object.class)
			result = method.invoke(this, args);
		else
			scheduleAsyncEvent(new Runnable() {public void run() {
				try { method.invoke(AsyncProxy.this._target, args); }
				catch(Exception ex) {
					Debug.log.out("AsyncProxy: Unhandled exception from dispatched method: ", ex);
				}
			}});
		return result;
	}
	
	private boolean checkEquals(Object other) {
		// Unwraps a proxy argument so that proxy.equals(proxy) holds.
		if(other instanceof Proxy)
			other = Proxy.getInvocationHandler(other);
		return this.equals(other);
	}
	
	protected abstract void scheduleAsyncEvent(Runnable runnable);
	
	public static <T> T createAsyncProxy(final Display display, 
		T target, Class<T> interfaze) {
		// Uses the interface's own class loader and returns a proxy typed as that interface.
		return interfaze.cast(createAsyncProxy(display, target, 
			interfaze.getClassLoader(), new Class<?>[] {interfaze}));
	}
	
	public static Object createAsyncProxy(final Display display,
		Object target, ClassLoader loader, Class<?>... interfaces) {
		if(display == null)
			throw new NullPointerException();
		return Proxy.newProxyInstance(loader, interfaces,
			new AsyncProxy(target) {
				protected void scheduleAsyncEvent(Runnable runnable) {
					display.asyncExec(runnable);
				}
			}); 
	}
	
	public static <T> T createUndisposedAsyncProxy(final Widget widget, 
		T target, Class<T> interfaze) {
		return interfaze.cast(createUndisposedAsyncProxy(widget, target, 
			interfaze.getClassLoader(), new Class<?>[] {interfaze}));
	}
	
	public static Object createUndisposedAsyncProxy(final Widget widget,
		Object target, ClassLoader loader, Class<?>... interfaces) {
		if(widget == null)
			throw new NullPointerException();
		return Proxy.newProxyInstance(loader, interfaces,
			new AsyncProxy(target) {
				protected void scheduleAsyncEvent(Runnable runnable) {
					// Calls are dropped if the widget is disposed before or after they are posted.
					AsyncUpdater.asyncIfNotDisposed(widget, runnable);
				}
			}); 
	}

}
