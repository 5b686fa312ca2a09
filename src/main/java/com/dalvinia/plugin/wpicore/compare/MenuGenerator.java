/*
 * Builds one cascading menu item per compare factory and fills its submenu with comparison targets
 * only when the item is first armed, by pointer hover or arrow keys. Arming removes the arm
 * listener, so targets are built once. A selection change disposes the built targets, re-adds the
 * listener so they are rebuilt for the new selection, and re-evaluates whether the item is
 * enabled. Disposing the submenu deregisters the generator from the delegate.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class MenuGenerator implements ArmListener, DisposeListener
{

	MenuGenerator(Menu parent, CompareInputFactory factory, TransactionCompareActionDelegate action)
	{
		_factory_item = new MenuItem(parent, SWT.CASCADE);
		_factory_item.setImage(factory.getImage());
		_factory_item.setText(factory.getItemText());
		_menu = new Menu(_factory_item);
		_factory_item.addArmListener(this);
		_menu.addDisposeListener(this);
		_factory_item.setMenu(_menu);
		_factory = factory;
		_action = action;
		// Sets the initial enabled state; disarm returns at once here because _armed starts false.
		selectionChanged();
	}

	@Override
    public void widgetArmed(ArmEvent e)
	{
		((MenuItem) e.widget).removeArmListener(this);
		_armed = true;
		_action.buildComparisonTargets(_menu, _factory);
	}

	@Override
    public void widgetDisposed(DisposeEvent e)
	{
		_action.deregisterGenerator(this);
	}

	private void disarm()
	{
		// The guard keeps the arm listener from being added a second time while it is still
		// registered.
		if (!_armed)
			return;
		MenuItem[] items = _menu.getItems();
		for (MenuItem item : items)
			item.dispose();
		_armed = false;
		_factory_item.addArmListener(this);
	}

	public MenuItem getItem()
	{
		return _factory_item;
	}

	void selectionChanged()
	{
		disarm();
		iTransactionSelection selection = _action.getSelection();
		// The item is disabled when the delegate holds no usable selection or this factory cannot
		// compare it.
		_factory_item.setEnabled(selection != null && _factory.canCompare(selection));
	}

	private boolean _armed = false;
	private final MenuItem _factory_item;
	private final Menu _menu;
	private final CompareInputFactory _factory;
	private final TransactionCompareActionDelegate _action;

}
