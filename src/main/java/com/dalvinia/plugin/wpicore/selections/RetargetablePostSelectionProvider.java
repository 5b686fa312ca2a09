/*
 * Adds post-selection events on top of the retargetable selection provider. It keeps its own
 * listener array and forwards post-selection events from whichever provider is currently set. One
 * inner listener is registered with that provider, and only while at least one post listener
 * exists. Adding the first listener subscribes it, removing the last one unsubscribes it, and
 * attachToProvider and detachFromProvider move it when setSelectionProvider switches providers.
 * Forwarded events reach listeners through the base fireSelectionChanged, which logs a listener's
 * RuntimeException and then moves on to the remaining listeners.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.util.ArrayUtils;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class RetargetablePostSelectionProvider<P extends IPostSelectionProvider> extends RetargetableSelectionProvider<P> implements IPostSelectionProvider
{
	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener)
	{
		if (listener == null)
			throw new NullPointerException("listener");
		// addTo returns a new array, so the field is reassigned rather than changed in place.
		_post_selection_changed_listeners = ArrayUtils.addTo(_post_selection_changed_listeners, listener);
		
		// Subscribing only when the count reaches 1 registers the forwarder once; with no provider
		// yet, attachToProvider subscribes it later.
		if (_post_selection_changed_listeners.length == 1)
		{
			if (_provider != null)
				_provider.addPostSelectionChangedListener(_retarget_listener);
		}
	}

	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener)
	{
		// removeFrom hands back the same array when the listener is absent, and the identity check
		// below depends on that.
		ISelectionChangedListener[] new_list = ArrayUtils.removeFrom(_post_selection_changed_listeners, listener);

		// if not found, just return. 
		if (new_list == _post_selection_changed_listeners)
			return;

		_post_selection_changed_listeners = new_list;

		if (_post_selection_changed_listeners.length == 0)
		{
			if (_provider != null)
				_provider.removePostSelectionChangedListener(_retarget_listener);
		}
	}//removePostSelectionChangedListener()

	void firePostSelectionChanged(ISelection selection)
	{
		fireSelectionChanged(_post_selection_changed_listeners, selection);
	}
	
	/**
	 * Called when the provider is attached.
	 */
	@Override
	protected void providerChanged()
	{
		// The base class first notifies plain listeners, and then post listeners get the current
		// selection; with a null provider that is StructuredSelection.EMPTY.
		super.providerChanged();
		// Cascade the initial selection now, if this initial state of our provider would
		// make someone happy.
		if (_post_selection_changed_listeners.length > 0)
			firePostSelectionChanged(getSelection());
	}//providerChanged()
	
	@Override
	protected void attachToProvider()
	{
		super.attachToProvider();
		
		if (_post_selection_changed_listeners.length > 0)
			_provider.addPostSelectionChangedListener(_retarget_listener);
	} // attachToProvider()

	@Override
	protected void detachFromProvider()
	{
		super.detachFromProvider();
		// setSelectionProvider calls this only while the old provider is still set, so _provider
		// is non-null here.
		_provider.removePostSelectionChangedListener(_retarget_listener);
	}

	/**
	 * Starts as an empty array, not null, so the length checks work before any listener is added.
	 */
	private ISelectionChangedListener[] _post_selection_changed_listeners = new ISelectionChangedListener[0];
	
	/**
	 * One final instance, so the object removed from a provider is the same one that was added.
	 */
	final private ISelectionChangedListener _retarget_listener = new ISelectionChangedListener()
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			firePostSelectionChanged(event.getSelection()); //redispatch event
		}
	};
}
