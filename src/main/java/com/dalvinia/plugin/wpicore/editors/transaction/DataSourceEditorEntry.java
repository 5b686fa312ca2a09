/*
 * Ties a data source class to the editor class that edits it and to a display label. createEditor
 * builds the editor by reflection on first use and caches it, and clearEditor disposes its control
 * and drops it so the next call builds a fresh one. canEdit accepts a selection whose source type
 * is the entry's type or a subclass of it. Factory supplies arrays of entries, and the static
 * helpers build entries for text constants, dataset parameters and user variables.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.lang.reflect.Constructor;

import org.eclipse.swt.widgets.Composite;

public class DataSourceEditorEntry
{
  public DataSourceEditorEntry(Class<? extends DataSource> source_type_, Class<? extends DatasourceEditor> editor_type_, String label_key_)
  {
    this._source_type = source_type_;
    this._editor_type = editor_type_;
    // The label comes from the text key when one is given, otherwise from the editor class's
    // simple name.
    if (label_key_ != null)
      this._label = TextFactory.getText(label_key_);
    else
      this._label = editor_type_.getSimpleName();
  }

  /**
   * The editor class needs a public constructor taking (DatasourceEditorInitializationContext,
   * Composite), and reflection failures propagate as exceptions. Once an editor is cached, later
   * calls return it and ignore the new context and parent.
   */
  public DatasourceEditor createEditor(DatasourceEditorInitializationContext context_, Composite parent_)
    throws Exception
  {
    if (this._editor == null) {
      Class[] types = { DatasourceEditorInitializationContext.class, Composite.class };

      Constructor cons = this._editor_type.getConstructor(types);
      Object[] params = { context_, parent_ };
      this._editor = ((DatasourceEditor)cons.newInstance(params));
    }
    return this._editor;
  }

  public DatasourceEditor peekEditor()
  {
    return this._editor;
  }

  /**
   * Disposing the editor's control removes its widgets from the parent before the cached editor is
   * dropped.
   */
  public void clearEditor()
  {
    if (this._editor == null) return;
    this._editor.getControl().dispose();
    this._editor = null;
  }

  /**
   * A selection with no source type is never editable. Otherwise subclasses match too, so a
   * subclass of ConstantDataSource still opens the text constant editor.
   */
  public boolean canEdit(DatasourceEditorSelectionContext selection_)
  {
    Class clazz = selection_.getSourceType();
    if (clazz == null) return false;
    return this._source_type.isAssignableFrom(clazz);
  }

  public boolean isEnabled()
  {
    return true;
  }

  public static DataSourceEditorEntry createTextConstantEditorEntry()
  {
    return new DataSourceEditorEntry(ConstantDataSource.class, TextDatasourceEditor.class, "Text_constant");
  }

  public static DataSourceEditorEntry createDatasetEditorEntry()
  {
    return new DataSourceEditorEntry(DatasetParameterSource.class, DatasetDatasourceEditor.class, "Dataset");
  }

  public static DataSourceEditorEntry createUserStateEditorEntry()
  {
    return new DataSourceEditorEntry(UserStateSource.class, UserVariableDatasourceEditor.class, "User_variable");
  }

  final Class<? extends DataSource> _source_type;
  final Class<? extends DatasourceEditor> _editor_type;
  final String _label;
  private DatasourceEditor _editor;

  public static abstract interface Factory
  {
    public abstract DataSourceEditorEntry[] createEntries();
  }
}
