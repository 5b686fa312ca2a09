/*
 * Fallback editor for data source types with no dedicated editor: it shows a localized message
 * naming the source's class and passes the source back unchanged.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class UnknownDatasourceEditor extends DatasourceEditor {

	private final Label _label;
	private DataSource _source;

	public UnknownDatasourceEditor(DatasourceEditorInitializationContext init_context, Composite parent) {
		super(init_context, parent);
		_label = new Label(parent, SWT.NONE);
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext ctx) {
		_source = ctx.getSource();
		String classname = null;
		if (_source != null)
			classname = _source.getClass().getSimpleName();
		// With a null source, the class name argument is null.
		_label.setText(TextFactory.getText("UnknownDatasourceEditor.message", new Object[] { classname }));
	}

	@Override
	public DataSource getSource() {
		// Returns the stored source as is, so saving does not lose it.
		return _source;
	}

	@Override
	public Control getControl() {
		return _label;
	}

}
