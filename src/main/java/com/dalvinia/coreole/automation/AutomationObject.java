package com.dalvinia.coreole.automation;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Base of the wrappers of automation (IDispatch) objects. The wrapper owns one reference to its
 * IDispatch, taken over from the creator and released by dispose; property and method calls by
 * DISPID go through an OleAutomation made on first use.
 */
public abstract class AutomationObject implements Cloneable
{
	/**
	 * @param dispatch the object; the reference the caller holds passes to this wrapper
	 */
	protected AutomationObject(IDispatch dispatch)
	{
		if (dispatch == null)
		{
			throw new NullPointerException("dispatch"); //$NON-NLS-1$
		}
		_dispatch = dispatch;
	}

	/**
	 * @return the IDispatch with a reference added that the caller must release
	 */
	public IDispatch getDispatch()
	{
		_dispatch.AddRef();
		return _dispatch;
	}

	/**
	 * @return the automation interface of the object, made on first use
	 */
	protected synchronized OleAutomation getAutomation()
	{
		if (_automation == null)
		{
			// The Variant releases the reference added here when it is disposed; the
			// OleAutomation takes its own.
			_dispatch.AddRef();
			final Variant v = new Variant(_dispatch);
			try
			{
				_automation = v.getAutomation();
			}
			finally
			{
				v.dispose();
			}
		}
		return _automation;
	}

	/**
	 * Releases the object. A second call does nothing.
	 */
	public synchronized void dispose()
	{
		if (_automation != null)
		{
			_automation.dispose();
			_automation = null;
		}
		if (!_disposed)
		{
			_disposed = true;
			_dispatch.Release();
		}
	}

	/**
	 * @return a wrapper of the same object holding a reference of its own
	 */
	@Override
	public AutomationObject clone()
	{
		try
		{
			final AutomationObject copy = (AutomationObject)super.clone();
			copy._automation = null;
			copy._disposed = false;
			_dispatch.AddRef();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	protected final IDispatch _dispatch;
	private OleAutomation _automation;
	private boolean _disposed;
}
