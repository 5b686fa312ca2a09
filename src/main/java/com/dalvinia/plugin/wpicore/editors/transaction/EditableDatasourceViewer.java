/*
 * Builds a two-column row with a read-only text that shows the current datasource's toString and a
 * push button. Clicking the button opens a blocking DatasourceEditDialog seeded with the current
 * datasource. On OK the dialog's result is stored through setDataSource, and then every listener
 * added by addEditListener is called in the order it was added. On cancel nothing changes and no
 * listener is called.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/** Shows a datasource as read-only text, with a button that opens an edit dialog */
public class EditableDatasourceViewer
{
	public EditableDatasourceViewer(Composite container, DatasourceEditorInitializationContext context)
	{
		// The context is required, so a null context fails here before any widget is created.
		Assert.isNotNull(context);
		_editor_context = context;
		_control = new Composite(container, SWT.NONE);
		_control.setLayout(new GridLayout(2, false));

		_text = new Text(_control,
				SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		// The text grabs all spare horizontal space, and the button keeps its natural size in the
		// second column.
		_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button edit_button = new Button(_control, SWT.PUSH);
		edit_button.setImage(WPImageCache.getInstance().getImage("edit.gif"));
		edit_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		edit_button.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event ignore)
			{
				// The dialog is parented on the shell of the clicked button and gets the current
				// datasource, which may be null.
				DatasourceEditDialog dialog = new DatasourceEditDialog(((Control)ignore.widget).getShell(), _editor_context, getDataSource());
				dialog.setNullSourceOk(true);
				dialog.setBlockOnOpen(true);
				if (dialog.open() == Dialog.OK)
				{
					setDataSource(dialog.getDataSource());
					// Listeners receive the button's selection event rather than the new
					// datasource, so they read the new value through getDataSource, which is
					// already updated here.
					for (Listener l : _edit_listeners)
						l.handleEvent(ignore);
				}
			}
		});
	}

	public Control getControl()
	{
		return _control;
	}

	public DataSource getDataSource()
	{
		return _datasource;
	}

	/**
	 * A null datasource is allowed and clears the text.
	 */
	public void setDataSource(DataSource datasource)
	{
		_datasource = datasource;
		if (datasource == null)
			_text.setText("");
		else
			_text.setText(datasource.toString());
	}

	public void addEditListener(Listener l)
	{
		_edit_listeners.add(l);
	}

	/**
	 * This is an ordered list with no duplicate check, so a listener added twice is called twice.
	 */
	private final Collection<Listener> _edit_listeners = new ArrayList<Listener>();
	private final Composite _control;
	private final Text _text;
	private DataSource _datasource;
	/**
	 * Package-private so the anonymous button listener can pass it to the dialog.
	 */
	final DatasourceEditorInitializationContext _editor_context;
}
