package com.dalvinia.plugin.wpicore.recording;

import com.aldelix.util.TextFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 *
 * 
 * Editor widget for maintaining a list of host globs (text wildcards for
 * matching host names).
 * 
 * 
 */
public final class DomainFilterEditor extends Composite
{
	/**
	 * Convenience constructor
	 * 
	 * @param parent
	 *            container widget
	 * @param style
	 *            style flags
	 */
	public DomainFilterEditor(final Composite parent, final int style)
	{
		/*
		 * Base class contructor
		 */

		super(parent, style);

		/*
		 * Layout
		 */

		this.setLayout(new GridLayout(3, false));

		/*
		 * Domain list viewer
		 */

		_domains = new List(this, (SWT.MULTI | SWT.V_SCROLL));
		// The list spans all three columns and three rows, so the two buttons fall into the row
		// below it and sit at its end.
		_domains.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true, 3, 3));
		_domains_view = new ListViewer(_domains);

		/*
		 * Buttons
		 */

		_add_domain = new Button(this, SWT.NONE);
		_add_domain.setText(TextFactory.getText("DomainFilterEditor.add_domain"));
		_add_domain.setLayoutData(new GridData(GridData.END,
				GridData.END, false, false));
		_remove_domain = new Button(this, SWT.NONE);
		_remove_domain.setLayoutData(new GridData(GridData.END,
				GridData.END, false, false));
		_remove_domain.setText(TextFactory.getText("DomainFilterEditor.remove_domain"));

		/*
		 * Listeners
		 */

		_add_domain.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(final SelectionEvent e)
			{
			}

			public void widgetSelected(final SelectionEvent e)
			{
				final InputDialog dialog = new InputDialog(_add_domain
						.getShell(), TextFactory.getText("DomainFilterEditor.add_dialog_title"), TextFactory.getText("DomainFilterEditor.dialog_instructions"),
						TextFactory.getText("example_com"), null);
				dialog.open();
				// getValue() is null when the dialog is cancelled. Input is only trimmed; a value
				// already in the set merges with the existing entry.
				if (dialog.getValue() != null)
					_domains_list.add(dialog.getValue().trim());
				// The viewer does not observe the set, so every change needs an explicit refresh
				// to rerun the content provider.
				_domains_view.refresh();
			}
		});
		_remove_domain.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(final SelectionEvent e)
			{
			}

			public void widgetSelected(final SelectionEvent e)
			{
				// Removal works by equality, because the selected elements are the same strings
				// the content provider handed out.
				_domains_list.removeAll(((IStructuredSelection) _domains_view
						.getSelection()).toList());
				_domains_view.refresh();
			}
		});
		_domains.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(final MouseEvent e)
			{
				final java.util.List selected = ((IStructuredSelection) _domains_view
						.getSelection()).toList();
				// Editing only applies to a single selection; with several entries selected, a
				// double-click does nothing.
				if (selected.size() == 1)
				{
					final String domain = (String) selected.get(0);
					final InputDialog dialog = new InputDialog(_domains
							.getShell(), TextFactory.getText("DomainFilterEditor.edit_dialog_title"), TextFactory.getText("DomainFilterEditor.dialog_instructions"), domain,
							null);
					dialog.open();
					if (dialog.getValue() != null)
					{
						// Remove then add: an unchanged value is a net no-op, and a value equal to
						// another entry merges with it.
						_domains_list.remove(domain);
						_domains_list.add(dialog.getValue().trim());
					}
					_domains_view.refresh();
				}
			}
		});

		/*
		 * Initialize viewer
		 */

		_domains_view.setContentProvider(newContentProvider());
		_domains_view.setLabelProvider(newLabelProvider());
		// The input object is not read by the content provider, which always reads the current
		// _domains_list field, so replacing that field in setDomainList still shows up.
		_domains_view.setInput(_domains_list);
	}

	/**
	 * @return new content provider to supply the sorted list of domain filter entries
	 */
	private IStructuredContentProvider newContentProvider()
	{
		return new IStructuredContentProvider()
		{
			public void dispose()
			{
			}

			public Object[] getElements(final Object inputElement)
			{
				// Copies and sorts on every call, so the display is alphabetical whatever order
				// the HashSet iterates in.
				final Object arr[] = _domains_list.toArray(new Object[0]);
				Arrays.sort(arr);
				return arr;
			}

			public void inputChanged(final Viewer viewer, final Object oldInput,
					final Object newInput)
			{
			}
		};
	}

	/**
	 * @return new label provider to display domain filter entries
	 */
	private ILabelProvider newLabelProvider()
	{
		return new ILabelProvider()
		{
			public void addListener(final ILabelProviderListener listener)
			{
			}

			public void dispose()
			{
			}

			public Image getImage(final Object element)
			{
				return null;
			}

			public String getText(final Object element)
			{
				return (String) element;
			}

			public boolean isLabelProperty(final Object element,
					final String property)
			{
				return false;
			}

			public void removeListener(final ILabelProviderListener listener)
			{
			}
		};
	}

	/*
	 * @see org.eclipse.swt.widgets.Control#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		_domains.setEnabled(enabled);
		_add_domain.setEnabled(enabled);
		_remove_domain.setEnabled(enabled);
		// Clears any selection so nothing stays highlighted while disabled; -1 selects no index.
		if (!enabled)
			_domains.setSelection(-1);
	}

	/**
	 * @return element list read only
	 */
	public Set<String> getDomainList()
	{
		// A read-only view of the current set: it reflects later edits, but after setDomainList it
		// still shows the replaced set.
		return (Collections.unmodifiableSet(_domains_list));
	}

	/**
	 * Replace the current list of domains being viewed.
	 * 
	 * @param domains
	 *            new list of domain elements
	 */
	public void setDomainList(final Set<String> domains)
	{
		// Copies the argument, so edits here never change the caller's set; a null argument throws
		// NullPointerException.
		_domains_list = new HashSet<String>(domains);
		_domains_view.refresh();
	}

	/**
	 * Underlying storage for the actual list of domain or host wildcard
	 * item being managed by this component
	 */
	private Set<String> _domains_list = new HashSet<String>();

	/**
	 * List view for the host wildcard elements being managed
	 */
	private final List         _domains;

	/**
	 * Viewer for the host wildcard elements being managed.
	 */
	private final ListViewer _domains_view;

	/**
	 * Button to bring up a dialog to allow a new domain filter entry to be added
	 */
	private final Button       _add_domain;

	/**
	 * Button to remove one or more currently selected items from the list of
	 * currently managed domain or host wildcard entries.
	 */
	private final Button       _remove_domain;
}
