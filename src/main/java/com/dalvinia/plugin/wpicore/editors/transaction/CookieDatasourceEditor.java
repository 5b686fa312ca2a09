/*
 * Edits a cookie data source through a single name field. Typing in the field reports a change
 * through the shared modify listener. setSource fills the field without reporting a change, and
 * getSource builds a new CookieValueSource from the current text, or returns null when the text is
 * empty.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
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

public class CookieDatasourceEditor extends DatasourceEditor
{
  public CookieDatasourceEditor(DatasourceEditorInitializationContext init_context_, Composite parent_)
  {
    super(init_context_, parent_);
    this._body = new Composite(parent_, SWT.NONE);
    this._body.setLayout(new GridLayout(2, false));

    Label label = new Label(this._body, SWT.NONE);
    label.setText(TextFactory.getText("CookieDatasourceEditor.name"));
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    this._cookie_name_field = new Text(this._body, SWT.BORDER);
    this._cookie_name_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // In read-only mode the field cannot be edited, but the listener is still attached.
    this._cookie_name_field.setEditable(!init_context_._read_only);
    this._cookie_name_field.addListener(SWT.Modify, this._modify_listener);
  }

  public void setSource(DatasourceEditorSelectionContext context_)
  {
    // A source that is not a cookie source clears the field.
    String cookie_name = "";
    DataSource source = context_.getSource();
    if ((source instanceof CookieValueSource)) {
      cookie_name = ((CookieValueSource)source).getCookieName();
    }
    // The listener is detached while the text is set from code, so loading a source is not
    // reported as a user edit. The finally block re-attaches it even if setText throws.
    this._cookie_name_field.removeListener(SWT.Modify, this._modify_listener);
    try {
      this._cookie_name_field.setText(cookie_name);
    } finally {
      this._cookie_name_field.addListener(SWT.Modify, this._modify_listener);
    }
  }

  /**
   * Each call creates a new source from the field's current text.
   */
  public DataSource getSource()
  {
    String name = this._cookie_name_field.getText();
    if ("".equals(name)) return null;
    return new CookieValueSource(DataSourceInitializer.createUserInitiatedContext(), name);
  }

  public Control getControl()
  {
    return this._body;
  }

  private final Composite _body;

  private final Text _cookie_name_field;

  /**
   * One listener instance is kept so that removeListener can find the same object that addListener
   * registered.
   */
  private final Listener _modify_listener = new DatasourceEditor.DataSourceChangedByWidgetListener();
}
