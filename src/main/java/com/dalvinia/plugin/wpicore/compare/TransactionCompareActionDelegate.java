package com.dalvinia.plugin.wpicore.compare;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.jface.BaseMenuCreator;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * <code>Compare Against</code> button action delegate
 *
 */
public class TransactionCompareActionDelegate extends BaseMenuCreator
	implements IWorkbenchWindowPulldownDelegate, IWorkbenchWindowPulldownDelegate2
{

	//
	// Implement BaseMenuCreator to generate the Compare Against drop-down menu.
	//

	/**
	 * Runs the default compare type against the default comparison target
	 */
	@Override
    public void run(IAction action)
	{
		// Reads the field once into a local, since selectionChanged can replace it.
		iTransactionSelection selection = _selection;
		if (selection == null)
			return;
		HTTPTestCase target_htc = getDefaultComparisonTarget(selection);
		if (target_htc == null)
			return;
		compareAgainst(selection, target_htc, DEFAULT_COMPARE_TYPE);
	}

	/**
	 * For a replay or error selection, the target is the root testcase. Otherwise it is the newest
	 * replay, or null when there are none. With 3 replays that is getReplayTestcase(2).
	 */
	private static HTTPTestCase getDefaultComparisonTarget(iTransactionSelection selection)
	{
		HTTPTestCase target_htc = selection.getRootTestcase();
		if (selection.isReplay() || (selection instanceof ErrorSelection))
			return target_htc;

		int num_replays = target_htc.getNumberReplays();
		if (num_replays <= 0)
			return null;
		return target_htc.getReplayTestcase(num_replays - 1);
	}

	@Override
    public void init(IWorkbenchWindow window)
	{
		// Ignored.
	}

	@Override
    public void selectionChanged(IAction action, ISelection newSelection)
	{
		// Same selection as before: leave _selection and the generators unmodified.
		if (newSelection == _selection)
			return;

		// A selection lacking a request or response counts as no selection, which disables the
		// action and every factory item.
		if (newSelection instanceof iTransactionSelection) {
			_selection = (iTransactionSelection) newSelection;
			if ((_selection.getRequest() == null) || (_selection.getResponse() == null))
				_selection = null;
		} else
			_selection = null;

		// Each live generator discards its built targets and re-evaluates whether its item is
		// enabled.
		for (MenuGenerator generator : _generators)
			generator.selectionChanged();
	}

	/**
	 * Runs each time the drop-down is built. Each generator registers here and deregisters when
	 * its submenu is disposed.
	 */
	@Override
	protected void populateMenu(Menu menu)
	{
		// Generate a fixed menu item for each registered compare input factory.
		// Generate comparison targets for each composite menu item dynamically when armed
		// by the user (hovered with pointing device or arrow keys)
		for (CompareInputFactory factory : _factories) {
			MenuGenerator generator = new MenuGenerator(menu, factory, this);
			_generators.add(generator);
			// The identity check works because _factories holds the same instances as
			// DEFAULT_FACTORIES.
			if (factory == DEFAULT_COMPARE_TYPE)
				menu.setDefaultItem(generator.getItem());
		}
		// Separator inserted after the first two compare types.
		new MenuItem(menu, SWT.SEPARATOR, 2);
	}

	/**
	 * Called by a MenuGenerator when its item is armed, using the selection current at that
	 * moment.
	 */
	void buildComparisonTargets(Menu menu, CompareInputFactory factory)
	{
		buildComparisonTargets(menu, factory, _selection);
	}

	private static void buildComparisonTargets(Menu menu, final CompareInputFactory factory, final iTransactionSelection selection)
	{
		if (selection == null)
			return;
		// The listener captures this selection and factory. Items built earlier still compare
		// against the old selection until a disarm rebuilds them.
		SelectionAdapter sla = new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e)
			{
				HTTPTestCase target_htc = (HTTPTestCase) e.widget.getData();
				compareAgainst(selection, target_htc, factory);
			}
		};

		// The root testcase comes first (as default item) when it differs from the selected testcase
		// or the selection is an error; then every replay other than the selected one follows.
		// Without a root item, the last replay added becomes the default item.
		HTTPTestCase sel_htc = selection.getTestcase();
		HTTPTestCase root_htc = selection.getRootTestcase();

		MenuItem last_item = null;
		boolean default_set = false;
		if (root_htc != sel_htc || (selection instanceof ErrorSelection)) {
			last_item = addMenuItem(menu, selection, root_htc, factory, sla);
			menu.setDefaultItem(last_item);
			default_set = true;
		}
		for (int i = 0; i < root_htc.getNumberReplays(); i++) {
			HTTPTestCase iter_htc = root_htc.getReplayTestcase(i);
			if (iter_htc != sel_htc)
				last_item = addMenuItem(menu, selection, iter_htc, factory, sla);
		}

		if (last_item != null && !default_set)
			menu.setDefaultItem(last_item);
	}

	private static MenuItem addMenuItem(Menu menu, iTransactionSelection selection, HTTPTestCase httptc, CompareInputFactory factory, SelectionListener sel_listener)
	{
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(httptc.getName());
		// Targets the factory cannot compare stay listed but disabled.
		item.setEnabled(factory.canCompare(selection, httptc));
		// The target testcase travels as item data and is read back in widgetSelected.
		item.setData(httptc);
		item.addSelectionListener(sel_listener);
		return item;
	}

	/**
	 * Opens a compare editor comparing the selection against the given testcase,
	 * using the editor input created by the factory
	 */
	static void compareAgainst(iTransactionSelection selection, HTTPTestCase other_htc, CompareInputFactory factory)
	{
		CompareConfiguration cc = factory.createCompareConfiguration();
		cc.setLeftEditable(false);
		cc.setLeftLabel(getSelectionDescription(selection));
		cc.setRightEditable(false);
		cc.setRightLabel(other_htc.getName());

		// A null ancestor yields a two-way comparison without an ancestor label.
		HTTPTestCase root_htc = selection.getRootTestcase();
		// Make sure we have 3 unique test cases
		if (root_htc == selection.getTestcase() || root_htc == other_htc)
			root_htc = null;
		else
			cc.setAncestorLabel(root_htc.getName());
		CompareEditorInput eip = factory.createEditorInput(cc, root_htc, selection, other_htc);
		CompareUI.openCompareEditor(eip);
	}

	private static String getSelectionDescription(iTransactionSelection selection)
	{
		if (selection instanceof PlaybackErrorSelection)
			return ((PlaybackErrorSelection) selection)._error.getDescription();
		else
			return selection.getTestcase().getName();
	}


	iTransactionSelection getSelection()
	{
		return _selection;
	}

	void deregisterGenerator(MenuGenerator generator)
	{
		_generators.remove(generator);
	}


	private iTransactionSelection _selection = null;
	/**
	 * Holds one generator per factory item of each built menu; entries leave only through
	 * deregisterGenerator.
	 */
	private final Collection<MenuGenerator> _generators = new LinkedList<>();
	private final List<CompareInputFactory> _factories = TransactionCompareRegistry.getSelectableFactories();
	/**
	 * The last entry of DEFAULT_FACTORIES, ContentCompare(false), used for the plain button click
	 * and as the menu's default item.
	 */
	private static final CompareInputFactory DEFAULT_COMPARE_TYPE = ArrayUtils.last(TransactionCompareRegistry.DEFAULT_FACTORIES);
}
