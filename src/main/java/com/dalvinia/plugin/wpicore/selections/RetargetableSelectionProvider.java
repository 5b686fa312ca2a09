package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Stands in for a selection provider that can be swapped at runtime. Listeners register here once
 * and get events from whichever provider is current. The provider carries one relay listener, and
 * only while there are listeners.
 */
public class RetargetableSelectionProvider<P extends ISelectionProvider> implements ISelectionProvider
{
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		// Null is rejected at registration rather than during dispatch.
		if (listener == null)
			throw new NullPointerException("listener");
		_listeners = ArrayUtils.addTo(_listeners, listener);
		
		// The first listener attaches the relay. Later listeners share it.
		if (_listeners.length == 1)
		{
			if (_provider != null)
				_provider.addSelectionChangedListener(_retarget_listener);
		}
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		ISelectionChangedListener[] new_list = ArrayUtils.removeFrom(_listeners, listener);

		// if not found, just return. 
		if (new_list == _listeners)
			return;

		_listeners = new_list;

		if (_listeners.length == 0)
		{
			if (_provider != null)
				_provider.removeSelectionChangedListener(_retarget_listener);
		}
	}//removeSelectionChangedListener()

	@Override
	public ISelection getSelection()
	{
		// With no provider attached, the selection is empty rather than null.
		if (_provider == null)
			return StructuredSelection.EMPTY;
		return _provider.getSelection();
	}//getSelection()

	@Override
	public void setSelection(ISelection selection)
	{
		// Ignored while no provider is attached.
		if (_provider != null)
			_provider.setSelection(selection);
	}//setSelection()

	/**
	 * Attach to listen to a new provider
	 */
	public void setSelectionProvider(P provider)
	{
		// For the same provider, or null followed by null, nothing changes and no event fires.
		if (_provider == provider)
			return;
		
		// Detaching uses the old _provider, so it must run before the field is replaced. Attaching
		// runs afterwards, against the new provider.
		if (_provider != null)
		{
			detachFromProvider();
		}

		// change the provider
		_provider = provider;
		
		if (provider != null)
		{
			attachToProvider();
		}
		// else we are done.
		
		// now cascade the changes
		providerChanged();
		
	}//setSelectionProvider()

	/**
	 * Called when the provider is attached.
	 */
	protected void providerChanged()
	{
		// Cascade the initial selection now, if this initial state of our provider would
		// make someone happy.
		if (_listeners.length > 0)
			fireSelectionChanged(getSelection());
	}//providerChanged()
	
	/**
	 * Dispatch a selection change event
	 * 
	 * @param selection
	 */
	// package
	void fireSelectionChanged(ISelection selection)
	{
		fireSelectionChanged(_listeners, selection);
	}//fireSelection()

	final protected void fireSelectionChanged(ISelectionChangedListener[] listeners, ISelection selection)
	{
		// All listeners share one event, and its source is this object, not the underlying
		// provider.
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener listener : listeners)
		{
			// A listener that throws is logged, and the remaining listeners still run.
			try
			{
				listener.selectionChanged(event);
			}
			catch (RuntimeException e)
			{
				WpiCore.getDefault().getLog().log(new Status(Status.ERROR, "com.dalvinia.wpicore", e.getMessage(), e));
			}
		}
	}//fireSelectionChanged()

	protected void fireSelectionProviderChanged(ISelection selection)
	{
		fireSelectionChanged(selection); // transmit the change
	}
	
	/**
	 * Called before detaching from the current provider
	 */
	protected void detachFromProvider()
	{
		// The relay is removed whether or not it was added. _provider must be non-null.
		_provider.removeSelectionChangedListener(_retarget_listener);
	}

	/**
	 * Called after a new selection provider is set
	 */
	protected void attachToProvider()
	{
		// The relay is added only if someone is listening, as in addSelectionChangedListener.
		if (_listeners.length > 0)
			_provider.addSelectionChangedListener(_retarget_listener);
	}

	/**
	 * Null means no provider is attached.
	 */
	protected P _provider;

	private ISelectionChangedListener[] _listeners = new ISelectionChangedListener[0];
	
	final private ISelectionChangedListener _retarget_listener = new ISelectionChangedListener()
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			// The event is sent again to this object's listeners, with this object as the source.
			fireSelectionChanged(event.getSelection()); //redispatch event
		}
	};
}
