/*
 * Builds and drives one cleanup category's widgets: a checkbox that switches the category on, and
 * a collapsible multi-select list of the entries its CleanupEntrySet supplies. The checkbox and
 * list keep each other in step: ticking the box selects the set's default range, and any list
 * selection ticks or unticks the box. createControls must run before initOptions or reset, which
 * fill the list. getSelectedEntries maps selected rows back to entries by index.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;

class CleanupSelector 
{
	public CleanupSelector(CleanupEntrySet entryset)
	{
		_title_format = new MessageFormat(TextFactory.getText(entryset.getEntryNameKey()));
		_entryset = entryset;
	}

	public void createControls(Composite parent, FormToolkit toolkit)
	{
		_enable_prune = new Button(parent, SWT.CHECK);
		_enable_prune.setText(TextFactory.getText(_entryset.getButtonTextKey()));
		_enable_prune.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		_enable_prune.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The handler removes itself before restoreSelection, and the finally block puts
				// it back even if that call throws, so it stays registered exactly once.
				_enable_prune.removeSelectionListener(this);
				try
				{
					restoreSelection();
				}
				finally
				{
					_enable_prune.addSelectionListener(this);
				}
			}
			
		});
		
		_entry_composite = toolkit.createExpandableComposite(parent,
				ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
		_entry_names = new List(_entry_composite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		_entry_composite.setClient(_entry_names);
		_entry_names.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The title count is refreshed, and the box is ticked only while at least one row
				// is selected, so clearing every row unticks it.
				resetExpanderText();
				_enable_prune.setSelection(_entry_names.getSelectionCount() > 0);
			}
		});
		
		GridData layout_data = new GridData(SWT.FILL, SWT.FILL, true, false);
		layout_data.horizontalIndent = 20;
		final int base_height = _entry_composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		layout_data.minimumHeight = base_height;
		_entry_composite.setLayoutData(layout_data);
		_entry_composite.addExpansionListener(new SectionLayoutCollapser() {

			@Override
			protected void resetLayoutData(ExpansionEvent e,
					GridData entry_composite_layout_data)
			{
				// When expanded, room for four list rows is added to the collapsed height; when
				// collapsed, the minimum falls back to that base height.
				int height = base_height;
				if (e.getState())
					height += _entry_names.getItemHeight() * 4;
				entry_composite_layout_data.minimumHeight = height;
				super.resetLayoutData(e, entry_composite_layout_data);
			}	
		});
	}

	void resetExpanderText()
	{
		// The title gets two arguments: the selected row count and the size of the default range,
		// or 0 when the set gives none. With 2 rows selected and a default range of 5, {0} is 2
		// and {1} is 5.
		Point num_selected_powered = _entryset.getDefaultSelectedEntries(_entries);
		_entry_composite.setText(_title_format.format(new Object[] {
				  _entry_names.getSelectionCount(),
				  num_selected_powered == null ? 0 : num_selected_powered.y,
		}));
	}
	
	public void addSelectionListener(SelectionListener sl)
	{
		_entry_names.addSelectionListener(sl);
	}
	
	public void removeSelectionListener(SelectionListener sl)
	{
		_entry_names.removeSelectionListener(sl);
	}
	
	public void addExpansionListener(IExpansionListener sl)
	{
		_entry_composite.addExpansionListener(sl);
	}
	
	public void removeExpansionListener(IExpansionListener sl)
	{
		_entry_composite.removeExpansionListener(sl);
	}
	
	boolean isExpanded()
	{
		return _entry_composite.isExpanded();
	}
	
	/**
	 * The box is cleared before refilling, so restoreSelection leaves no row selected. An empty
	 * entry list disables the checkbox, list and expander.
	 */
	public void reset()
	{
		_enable_prune.setSelection(false);
		_entries = _entryset.getEntries();
		String[] items = new String[_entries.size()];
		for(ListIterator<CleanupEntry> it = _entries.listIterator(); it.hasNext();)
			items[it.nextIndex()] = it.next().toString();
		_entry_names.setItems(items);
		restoreSelection();
		
		_enable_prune.setEnabled(_entry_names.getItemCount() > 0);
		_entry_names.setEnabled(_entry_names.getItemCount() > 0);
		_entry_composite.setEnabled(_entry_names.getItemCount() > 0);		
	}
	
	public void initOptions()
	{		
		// Any selection change in the selector this set depends on rebuilds this list, since
		// getEntries filters on that selector's choice.
		CleanupSelector dependant = _entryset.getDependantSelector();
		if (dependant != null)
		{
			dependant._entry_names.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					reset();
				}
			});
		}
		reset();
	}
	
	void restoreSelection()
	{
		// When the box is ticked and the set gives no default range, the existing selection is
		// kept. The Selection event is fired by hand because SWT's setSelection raises none. This
		// lets the title, the checkbox and any added listeners see the change.
		if (_enable_prune.getSelection())
			restoreDefaultSelection();
		else
			_entry_names.setSelection(new int[0]);
		
		Event ev = new Event();
		ev.type = SWT.Selection;
		ev.display = _entry_names.getDisplay();
		ev.widget = _entry_names;
		_entry_names.notifyListeners(ev.type, ev);
	}

	private void restoreDefaultSelection()
	{
		// Selects y consecutive rows from x: Point(3, 2) selects rows 3 and 4.
		Point num_selected_powered = _entryset.getDefaultSelectedEntries(_entries);
		if ((num_selected_powered != null) && (num_selected_powered.y > 0))
		{
			int[] indicies = new int[num_selected_powered.y];
			for(int i = 0; i < indicies.length; i++)
				indicies[i] = i + num_selected_powered.x;
			_entry_names.setSelection(indicies);
		}		
	}
	
	public java.util.List<CleanupEntry> getSelectedEntries() 
	{
		if (_entries == null)
			return Collections.emptyList();
		
		java.util.List<CleanupEntry> ret = new ArrayList<CleanupEntry>(_entries.size());
		for(ListIterator<CleanupEntry> it = _entries.listIterator(); it.hasNext();)
		{
			CleanupEntry entry = it.next();
			// previousIndex is the index of the entry next just returned, which is also its list
			// row.
			if (_entry_names.isSelected(it.previousIndex()))
				ret.add(entry);
		}
		return ret;
	}

	private final MessageFormat _title_format;	
	Button _enable_prune = null;
	List _entry_names = null;	
	private ExpandableComposite _entry_composite = null;
	private java.util.List<CleanupEntry> _entries = null;
	
	private final CleanupEntrySet _entryset;	

}
