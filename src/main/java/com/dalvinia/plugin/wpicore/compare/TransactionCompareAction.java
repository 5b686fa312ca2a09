/*
 * Implements a drop-down toolbar action that hands menu creation, running and selection tracking
 * to a TransactionCompareActionDelegate. The constructor subscribes to a selection provider and
 * immediately pushes the provider's current selection, so the enabled state is correct from the
 * start. Every later change flows through updateSelection. Calling dispose unsubscribes the
 * listener and releases the delegate.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPart;

public class TransactionCompareAction extends Action
{

	public static TransactionCompareAction createActionForPart(IWorkbenchPart part)
	{
			return new TransactionCompareAction(part.getSite().getSelectionProvider());
	}

	public TransactionCompareAction(ISelectionProvider attach_provider)
	{
		super(TextFactory.getText("Transaction_Compare"), IAction.AS_DROP_DOWN_MENU);
		// _delegate is already set here because field initializers run before the constructor
		// body.
		setMenuCreator(_delegate);
		setToolTipText(TextFactory.getText("Transaction_Compare.tip"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("compare.gif"));
		_attached_provider = attach_provider;
		_attached_provider.addSelectionChangedListener(_selection_listener);
		updateSelection(_attached_provider.getSelection());
	}

	public void updateSelection(ISelection selection)
	{
		_delegate.selectionChanged(this, selection);
		// The delegate resets its selection to null unless it is a transaction selection with both
		// a request and a response, so this disables the action in every other case.
		setEnabled(_delegate.getSelection() != null);
	}

	public void createMenu(MenuItem item)
	{
		_delegate.createMenu(item);
	}

	@Override
    public void run()
	{
		_delegate.run(this);
	}

	public void dispose()
	{
		_attached_provider.removeSelectionChangedListener(_selection_listener);
		_delegate.dispose();
	}

	private final TransactionCompareActionDelegate _delegate = new TransactionCompareActionDelegate();
	private final ISelectionProvider _attached_provider;
	/**
	 * Kept in a field so that dispose removes the same listener instance that was added.
	 */
	private final ISelectionChangedListener _selection_listener = new ISelectionChangedListener() {
		@Override
        public void selectionChanged(SelectionChangedEvent event)
		{
			updateSelection(event.getSelection());
		}
	};

}
