/*
 * Wraps a dataset parameter selector as a data source editor. Choosing a parameter in the selector
 * calls updateDataset, which reports a change. getSource then builds a new DatasetParameterSource
 * from the selected parameter, or returns null when none is selected.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.param.ParamID;
import com.dalvinia.swt.DatasetParameterSelector2;
import com.dalvinia.swt.DatasetParameterSelectorListener;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DatasetDatasourceEditor extends DatasourceEditor
  implements DatasetParameterSelectorListener
{
  public DatasetDatasourceEditor(DatasourceEditorInitializationContext init_context_, Composite parent_)
  {
    super(init_context_, parent_);
    this._dataset_selector = new DatasetParameterSelector2(parent_, init_context_._repository);
    // Read-only mode disables the whole widget tree and never registers the listener, so no change
    // events are fired.
    if (init_context_._read_only)
      SwtUtils.setEnabledRecursive(this._dataset_selector.getControl(), false);
    else
      this._dataset_selector.addListener(this);
  }

  public void setSource(DatasourceEditorSelectionContext context_)
  {
    DataSource source = context_.getSource();

    // A dataset source restores its parameter. Any other source, including null, preselects the
    // first available dataset.
    if ((source instanceof DatasetParameterSource)) {
      DatasetParameterSource dataset_source = (DatasetParameterSource)source;
      this._dataset_selector.setParameter(dataset_source.getParamID());
    } else {
      this._dataset_selector.selectFirstAvailableDataset();
    }
  }

  public DataSource getSource()
  {
    ParamID param = this._dataset_selector.getParameter();
    if (param == null) return null;
    return new DatasetParameterSource(param);
  }

  public Control getControl()
  {
    return this._dataset_selector.getControl();
  }

  /**
   * The arguments are ignored. Only the change is signalled, and listeners read the new value
   * through getSource.
   */
  public void updateDataset(ParamID newParamID_, Object oldSelection_)
  {
    fireChangeEvent();
  }

  private final DatasetParameterSelector2 _dataset_selector;
}
