/*
 * Edits a file-upload datasource by delegating to an inner SelectableDatasourceEditor that edits
 * only the file-name source, shown under two text labels. setSource unwraps a FileUploadDataSource
 * to its name source, and getSource wraps whatever the inner editor yields in a new
 * FileUploadDataSource. Each change reported by the inner editor is passed on through
 * fireChangeEvent.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class FileUploadDatasourceEditor extends DatasourceEditor
{
	public FileUploadDatasourceEditor(final DatasourceEditorInitializationContext context, final Composite container)
	{
		super(context, container);
		_body = new Composite(container, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		new Label(_body, SWT.NONE).setText(TextFactory.getText("FileUploadDatasourceEditor.prompt"));
		new Label(_body, SWT.NONE).setText(TextFactory.getText("FileUploadDatasourceEditor.hint"));
		_editor = new SelectableDatasourceEditor(context, _body);
		// The inner editor starts on the dataset editor before any source is set.
		_editor.showEditor(DatasetDatasourceEditor.class);
		_editor.addDatasourceEditListener(new DatasourceEditListener()
		{
			@Override
			public void datasourceChanged(DataSource source)
			{
				fireChangeEvent();
			}
		});
		_editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		DataSource source = context.getSource();
		if (source instanceof FileUploadDataSource)
			_editor.setSource(new DatasourceSelectionContext(context, ((FileUploadDataSource)source).getNameSource()));
		else
		{
			// Other sources are passed on unchanged, and the dataset editor is then forced back
			// into view.
			_editor.setSource(context);
			_editor.showEditor(DatasetDatasourceEditor.class);
		}
	}

	@Override
	public DataSource getSource()
	{
		DataSource value = _editor.getSource();
		// A null from the inner editor is passed on, so no upload source is built without a name
		// source.
		if (value == null)
			return null;
		return new FileUploadDataSource(DataSourceInitializer.createUserInitiatedContext(), value);
	}

	@Override
	public Control getControl()
	{
		return _body;
	}

	private final Composite _body;
	private final SelectableDatasourceEditor _editor;
}
