/*
 * Edits an ordered list of data sources shown in an SWT list, with a vertical toolbar to move,
 * add, edit and remove entries. _sources and the list items are kept index for index, and every
 * mutation updates both in the same order. Each mutation then calls fireChangeEvent, which drops
 * the cached composite and re-evaluates which actions are enabled. getSource turns the list into a
 * result: null for no entries, the lone entry for one, and a lazily built ConcatenatingDataSource
 * for two or more.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class ConcatenatingDatasourceEditor extends DatasourceEditor
{
  public ConcatenatingDatasourceEditor(DatasourceEditorInitializationContext init_context_, Composite parent_)
  {
    super(init_context_, parent_);
    this._body = new Composite(parent_, SWT.NONE);
    this._body.setLayout(new GridLayout(2, false));
    this._list_control = new List(this._body, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
    this._list_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // Changing the selection changes which moves are possible, so the toolbar actions are
    // re-enabled or disabled on each change.
    this._list_control.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        ConcatenatingDatasourceEditor.this.refreshActions();
      }
    });
    this._up = createAction("Move_up", "uparrow.png", new Runnable()
    {
      public void run()
      {
        // Moving up needs a contiguous selection that is not already at the top. It removes the
        // entry just above the block and reinserts it at the block's last index. For example,
        // selection 2..4 calls moveIndex(1, 4), and the block ends up at 1..3.
        int[] sels = ConcatenatingDatasourceEditor.this.getSelectionRange();
        if (sels == null) return;
        if (sels[0] == 0) return;
        ConcatenatingDatasourceEditor.this.moveIndex(sels[0] - 1, sels[(sels.length - 1)]);
      }
    });
    this._down = createAction("Move_down", "downarrow.png", new Runnable()
    {
      public void run()
      {
        int[] sels = ConcatenatingDatasourceEditor.this.getSelectionRange();
        if (sels == null) return;
        // Moving down removes the entry just below the block and reinserts it at the block's first
        // index. For example, selection 2..4 with six entries calls moveIndex(5, 2).
        int next = sels[(sels.length - 1)] + 1;
        if (next >= ConcatenatingDatasourceEditor.this._sources.size()) return;
        ConcatenatingDatasourceEditor.this.moveIndex(next, sels[0]);
      }
    });
    this._add = createAction("Add...", "add_button.gif", new Runnable()
    {
      public void run()
      {
        DatasourceEditDialog dialog = new DatasourceEditDialog(ConcatenatingDatasourceEditor.this.getControl().getShell(), ConcatenatingDatasourceEditor.this._init_context, null);
        // Only an OK result adds anything.
        if (dialog.open() != Window.OK) return;
        DataSource result = dialog.getDataSource();
        if (result == null) return;

        // The new source goes just after the index the list reports as selected, or at the end
        // when nothing is selected. The new entry is then selected.
        int where = ConcatenatingDatasourceEditor.this._list_control.getSelectionIndex();
        if (where < 0)
          where = ConcatenatingDatasourceEditor.this._sources.size();
        else {
          where++;
        }
        ConcatenatingDatasourceEditor.this._sources.add(where, result);
        ConcatenatingDatasourceEditor.this._list_control.add(result.toString(), where);
        ConcatenatingDatasourceEditor.this._list_control.setSelection(where);
        ConcatenatingDatasourceEditor.this.fireChangeEvent();
      }
    });
    this._edit = createAction("Edit", "edit.gif", new Runnable()
    {
      public void run()
      {
        int selected = ConcatenatingDatasourceEditor.this._list_control.getSelectionIndex();
        if (selected < 0) return;
        DataSource original = ConcatenatingDatasourceEditor.this._sources.get(selected);
        DataSource edited = ConcatenatingDatasourceEditor.this.showEditor(original);
        // A null result, or the very same instance coming back, leaves both the model and the list
        // untouched and fires no change.
        if ((edited == null) || (edited == original)) return;
        ConcatenatingDatasourceEditor.this._sources.set(selected, edited);
        ConcatenatingDatasourceEditor.this._list_control.setItem(selected, edited.toString());
        ConcatenatingDatasourceEditor.this.fireChangeEvent();
      }
    });
    this._remove = createAction("Remove", "delete_button.gif", new Runnable()
    {
      public void run()
      {
        int[] targets = ConcatenatingDatasourceEditor.this._list_control.getSelectionIndices();
        // A contiguous block is cleared with one sublist clear and one ranged list remove.
        // Otherwise the range check has already sorted the indices (for two or more), so removing
        // from highest to lowest keeps earlier removals from shifting indices still to be removed.
        if (ConcatenatingDatasourceEditor.this.sortAndCheckIfRange(targets)) {
          ConcatenatingDatasourceEditor.this._sources.subList(targets[0], targets[(targets.length - 1)] + 1).clear();
          ConcatenatingDatasourceEditor.this._list_control.remove(targets[0], targets[(targets.length - 1)]);
        } else {
          for (int i = targets.length - 1; i >= 0; i--) {
            ConcatenatingDatasourceEditor.this._sources.remove(targets[i]);
          }
          ConcatenatingDatasourceEditor.this._list_control.remove(targets);
        }
        ConcatenatingDatasourceEditor.this.fireChangeEvent();
      }
    });
    // 512 is the value of SWT.VERTICAL, so the buttons stack in a column beside the list.
    ToolBarManager tbm = new ToolBarManager(512);

    tbm.add(this._up);
    tbm.add(this._down);
    tbm.add(this._add);
    tbm.add(this._edit);
    tbm.add(this._remove);
    tbm.createControl(this._body).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));

    refreshActions();
  }

  /**
   * Returns the selected indices sorted ascending when they form one unbroken run, otherwise null
   * (including when nothing is selected).
   */
  int[] getSelectionRange()
  {
    int[] selected = this._list_control.getSelectionIndices();
    if (!(sortAndCheckIfRange(selected)))
      selected = null;
    return selected;
  }

  /**
   * Sorts the caller's array in place when it has two or more entries. An empty array is never a
   * range, and a single index always is. For example, [4,2,3] becomes [2,3,4] and gives true,
   * while [1,3] gives false.
   */
  boolean sortAndCheckIfRange(int[] selected_)
  {
    switch (selected_.length)
    {
    case 0:
      return false;
    case 1:
      return true;
    }

    Arrays.sort(selected_);
    for (int i = 1; i < selected_.length; ++i)
      if (selected_[i] - 1 != selected_[(i - 1)])
        return false;
    return true;
  }

  /**
   * dest_index is read after the removal, so it uses the shifted indices. The model and the list
   * perform the same remove and add so they stay aligned.
   */
  void moveIndex(int src_index, int dest_index)
  {
    DataSource result = this._sources.remove(src_index);
    this._list_control.remove(src_index);
    this._sources.add(dest_index, result);
    this._list_control.add(result.toString(), dest_index);
    fireChangeEvent();
  }

  /**
   * The range check also sorts sels, so sels[0] and the last entry are the block's ends. When
   * nothing is selected, range is false and the short-circuit keeps the array from being indexed.
   * In read-only mode every action is disabled.
   */
  void refreshActions() {
    boolean edit = !this._init_context._read_only;
    int[] sels = this._list_control.getSelectionIndices();
    boolean range = sortAndCheckIfRange(sels);
    this._add.setEnabled(edit);
    this._up.setEnabled((edit) && (range) && (sels[0] > 0));
    this._down.setEnabled((edit) && (range) && (sels[(sels.length - 1)] < this._sources.size() - 1));
    this._edit.setEnabled((edit) && (sels.length == 1));
    this._remove.setEnabled((edit) && (sels.length > 0));
  }

  public Control getControl()
  {
    return this._body;
  }

  /**
   * Clearing the cache makes the next getSource rebuild the composite from the current list
   * instead of returning the one passed to setSource.
   */
  protected void fireChangeEvent()
  {
    this._datasource = null;
    super.fireChangeEvent();
    refreshActions();
  }

  /**
   * A composite source lists its references and is kept as the result until the first edit. Any
   * other non-null source becomes a one-entry list, and null gives an empty list.
   */
  public void setSource(DatasourceEditorSelectionContext context_)
  {
    DataSource source = context_.getSource();
    if (source instanceof ConcatenatingDataSource) {
      this._datasource = ((ConcatenatingDataSource)source);
      refresh(this._datasource.getReferences());
    } else {
      this._datasource = null;
      Collection refs = Collections.emptyList();
      if (source != null)
        refs = Collections.singletonList(source);
      refresh(refs);
    }
  }

  /**
   * The references are copied into a new list, so edits here never change the collection passed
   * in.
   */
  private void refresh(Collection<DataSource> sources_) {
    this._sources = new ArrayList(sources_);
    String[] strings = new String[this._sources.size()];
    for (int i = strings.length - 1; i >= 0; i--) {
      strings[i] = this._sources.get(i).toString();
    }
    this._list_control.setItems(strings);
    refreshActions();
  }

  /**
   * The cached composite wins. Otherwise none or one entry are returned without wrapping, and two
   * or more are wrapped once and cached until the next change.
   */
  public DataSource getSource()
  {
    if (this._datasource != null) return this._datasource;
    switch (this._sources.size())
    {
    case 0:
      return null;
    case 1:
      return this._sources.get(0);
    }

    this._datasource = new ConcatenatingDataSource(DataSourceInitializer.createUserInitiatedContext(), this._sources);
    return this._datasource;
  }

  /**
   * The label comes from TextFactory by key, and the image is looked up only when a name is given.
   */
  private static IAction createAction(String text_key_, String image, Runnable run)
  {
    RunnerAction result = new RunnerAction(TextFactory.getText(text_key_), run);
    if (image != null) {
      result.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(image));
    }
    return result;
  }

  private final Composite _body;

  final List _list_control;

  /**
   * Holds the model entries in the same order as the list items.
   */
  ArrayList<DataSource> _sources = new ArrayList();

  /**
   * Caches the composite returned by getSource; null means it must be rebuilt.
   */
  private ConcatenatingDataSource _datasource;

  final IAction _up;
  final IAction _down;
  final IAction _add;
  final IAction _edit;
  final IAction _remove;
}
