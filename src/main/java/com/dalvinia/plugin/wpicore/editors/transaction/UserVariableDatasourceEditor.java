/*
 * Edits a user-state data source by its variable name, shown in a labeled text field. Typing fires
 * a change event through the modify listener, and getSource builds a new source from the current
 * text.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class UserVariableDatasourceEditor extends DatasourceEditor {

	private final Composite _body;
	private final Text _var_name_field;

	public UserVariableDatasourceEditor(DatasourceEditorInitializationContext init_context, Composite parent) {
		super(init_context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(2, false));

		final Label l = new Label(_body, SWT.NONE);
		l.setText(TextFactory.getText("UserVariableDatasourceEditor.name"));
		l.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));


		_var_name_field = new Text(_body, SWT.BORDER);
		_var_name_field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		_var_name_field.setEditable(!init_context._read_only);
		// _modify_listener is already set here, because field initializers run before the
		// constructor body even though it is declared last.
		_var_name_field.addListener(SWT.Modify, _modify_listener);
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext ctx) {
		// Sources of any other type show an empty name.
		String var_name = "";
		DataSource ds = ctx.getSource();
		if (ds instanceof UserStateSource)
			var_name = ((UserStateSource) ds).getVariableName();
		// detach the listener so a programmatic update does not fire a change event
		_var_name_field.removeListener(SWT.Modify, _modify_listener);
		// The finally block re-attaches the listener even if setText throws, so later user edits
		// still fire change events.
		try {
			_var_name_field.setText(var_name);
		} finally {
			_var_name_field.addListener(SWT.Modify, _modify_listener);
		}

	}

	@Override
	public DataSource getSource() {
		String var_name = _var_name_field.getText();
		// An empty name yields null rather than a source with no variable.
		if ("".equals(var_name))
			return null;
		return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), var_name);
	}

	@Override
	public Control getControl() {
		return _body;
	}

	private final Listener _modify_listener = new DataSourceChangedByWidgetListener();

}
