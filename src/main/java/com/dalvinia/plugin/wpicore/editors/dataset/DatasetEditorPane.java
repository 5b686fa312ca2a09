/*
 * Builds an SWT editing pane for a DataSet, made of lifespan controls, field and row toolbars,
 * reload and import buttons, a table viewer, fill and shuffle buttons and a row-count status
 * label. Field, row, cell value, lifespan, fill and shuffle changes are wrapped in operation
 * objects given this pane and run through OperationSupport, while reload and import run a
 * ReloadDatasetAction directly. When the repository is not write-enabled, those controls are
 * disabled and no listener that starts a change is attached. Cell editing starts on double-click:
 * an EditContext records the cell, and a lazily created DatasetEditingSupport shows one shared
 * TextCellEditor over it. Pressing Enter commits the edit and moves on to the next cell.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Holds the dataset, repository and operation support shared by every listener, action runner and
 * nested class below, and passes itself to each operation it starts.
 */
public class DatasetEditorPane
{
	/**
	 * Widgets go into a two-column grid. The upper row and the status row span both columns, and
	 * between them the vertical row toolbar takes the first column with the table in the second.
	 */
	public DatasetEditorPane(OperationSupport operation_support,
	                         Composite parent,
	                         Repository repo,
	                         DataSet dataset)
	{
		_operation_support = operation_support;

		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));

		_repo = repo;
		_dataset = dataset;

		// upper section
		Composite upper_composite = new Composite(control, SWT.NONE);
		// Its three columns hold, left to right, the lifespan group, the field toolbar and the
		// reload/import buttons.
		upper_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		upper_composite.setLayout(new GridLayout(3, false));

					// lifespan control
					_lifespan_composite = initHorizontalContainer(upper_composite);
					_lifespan_composite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

						String tooltip = TextFactory.getText("DatasetEditor.tooltip.lifespan");

						Label lifespan_label = new Label(_lifespan_composite, SWT.NONE);
						lifespan_label.setText(TextFactory.getText("Lifespan"));
						lifespan_label.setToolTipText(tooltip);

						_lifespan = new Combo(_lifespan_composite, SWT.DROP_DOWN | SWT.READ_ONLY);
						_lifespan.setItems(DataSet.getLifespanNames());
						// The dataset's lifespan ID is mapped to a combo index here, and reset()
						// reselects the combo the same way.
						_lifespan.select(DataSet.getLifespanIndexForID(dataset.getLifespan()));
						_lifespan.setToolTipText(tooltip);

						_reusable = new Button(_lifespan_composite, SWT.CHECK);                             
						_reusable.setText(TextFactory.getText("Reusable"));
						_reusable.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.reusable"));
						_reusable.setSelection(dataset.isReusable());

						_sharable = new Button(_lifespan_composite, SWT.CHECK);
						_sharable.setText(TextFactory.getText("Sharable"));
						_sharable.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.sharable"));
						_sharable.setSelection(dataset.isSharable());

					// field actions
					_add_field = createAction("DatasetEditor.addfield", new AddFieldActionRunner(),
					                          null, "add_button.gif", "add_button-disabled.gif");
					_rename_field = createAction("DatasetEditor.renamefield", new RenameFieldActionRunner(),
					                             null, "case_rename.gif", null);
					_remove_field = createAction("DatasetEditor.removefield", new RemoveFieldActionRunner(),
					                             null, "delete_button.gif", "delete_button-disabled.gif");

					// createControl builds the ToolBar inside upper_composite. It takes the middle
					// grid cell and grabs the spare width, so the field actions sit centered
					// between the two side groups.
					createFieldActions().createControl(upper_composite).
					setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

					// dataset management actions
					Composite buttonParent = initHorizontalContainer(upper_composite);
					buttonParent.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
						// Reload and import share the ReloadDatasetAction type and differ only in
						// the boolean passed in; createButton calls init(this) on each before
						// wiring it.
						_reload = this.createButton(buttonParent, "Reload",
						                            new ReloadDatasetAction(repo, dataset, true),
						                            "DatasetEditor.tooltip.autoreload");
						_import = this.createButton(buttonParent, "Import_File...",
						                            new ReloadDatasetAction(repo, dataset, false),
						                            "DatasetEditor.tooltip.reload");

					// row actions
					_add_row = createAction("DatasetEditor.addrow", new AddRowActionRunner(),
					                        null, "add_button.gif", "add_button-disabled.gif");

					_remove_row = createAction("DatasetEditor.removerows", new RemoveRowActionRunner(),
					                           null, "delete_button.gif", "delete_button-disabled.gif");

					// Created on the outer grid, so the vertical row toolbar lands in the first
					// column, left of the table added next.
					createRowActions().createControl(control).
					setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// table
		_table = new DatasetTableViewer(control, dataset);
		_table.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// status
		upper_composite = new Composite(control, SWT.NONE);
		upper_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		upper_composite.setLayout(new GridLayout(3, false));
			_fill = createFillButton(upper_composite);
			_shuffle = createShuffleButton(upper_composite);
			// The label takes the remaining width and right-aligns its text, so the counts sit at
			// the pane's right edge.
			_row_count_label = new Label(upper_composite, SWT.RIGHT);
			_row_count_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		

		_control = control;

		// as final step
		this.installEditListener();
		// These installers read _fill, _remove_row, _row_count_label and _lifespan_composite,
		// which are only assigned above; refreshRowCount(0) inside here writes the first status
		// text.
		this.installTableSelectionListeners();
		this.installLifespanListeners();
	}

	/**
	 * Builds a name dialog whose validator rejects null, empty text and the excluded field's own
	 * name without a message, and rejects other existing names with the duplicate-field message.
	 * Passing -1 matches no index, so every existing name counts as a duplicate and the dialog
	 * opens empty; a real index prefills that field's current name.
	 */
	InputDialog createDatasetFieldNameEditDialog(String title, String message, int field_to_exclude)
	{
		String current_name = null;
		Set<String> disallowed_names = new HashSet<String>(10);
		// Returning the empty string from the validator still counts as invalid for InputDialog,
		// so OK is disabled, but no error text is shown.
		disallowed_names.add(null);
		disallowed_names.add("");

		final String[] fields = _dataset.getFieldNames();
		Set<String> duplicate_names = new HashSet<String>(4*fields.length);
		for (int i = 0; i < fields.length; i++)
		{
			String name = fields[i];
			// For fields [a, b, c] with field_to_exclude 1, b goes to disallowed_names and becomes
			// current_name, while a and c go to duplicate_names. Typing b disables OK silently,
			// typing a shows the duplicate message, and typing d is accepted.
			Set<String> set = field_to_exclude == i ? disallowed_names : duplicate_names;
			set.add(name);
			if (set == disallowed_names)
			{
				current_name = name;
			}
		}

		IInputValidator validator = new IInputValidator()
		{
			public String isValid(String newText)
			{
				// Checked before duplicates, so the unchanged current name gets the silent
				// rejection rather than the duplicate message.
				if (disallowed_names.contains(newText))
				{
					return "";
				}
				if (duplicate_names.contains(newText))
				{
					return TextFactory.getText("DatasetEditDialog.duplicate_field");
				}

				return null;
			}
		};

		// The dialog is only built here; callers open it and read getValue() after OK.
		return new InputDialog(_operation_support.getShell(), title, message, current_name, validator);
	}

	private Button createShuffleButton(Composite parent)
	{
		Button button = new Button(parent, SWT.PUSH);                             
		button.setText(TextFactory.getText("Shuffle"));
		button.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.shuffle"));
		// In a read-only repository the button is disabled and never gets a listener.
		if (_repo.isWriteEnabled())
		{
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					_operation_support.runOperation(new ShuffleDatasetOperation(DatasetEditorPane.this));
				}
			});
		}
		else
		{
			button.setEnabled(false);
		}

		return button;
	}

	private Button createFillButton(Composite parent)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(TextFactory.getText("Fill..."));
		button.setToolTipText(TextFactory.getText("DatasetEditor.tooltip.fill"));
		// This button has no write check of its own. It starts disabled in
		// installTableSelectionListeners and only the write-enabled selection listener turns it
		// on.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The column is read at click time. The button is only enabled while
				// field_selection is at least 0, so this is a real field index.
				int field_index = _table.getSelectedColumn();
				DatasetFillDialog dialog = new DatasetFillDialog(_operation_support.getShell(),
				                                                 _dataset,
				                                                 null,
				                                                 field_index);
				// The dialog is told not to fill on OK; the values it returns are handed to
				// FillDatasetFieldOperation below instead.
				dialog.setPerformFillOnOk(false);
				dialog.setBlockOnOpen(true);
				if (dialog.open() != IDialogConstants.OK_ID)
				{
					// user canceled
					return;
				}
				List fill_values = dialog.getFilledValues();
				// An empty result starts no operation at all.
				if (fill_values.isEmpty())
				{
					// nothing to do
					return;
				}

				_operation_support.runOperation(new FillDatasetFieldOperation(DatasetEditorPane.this,
				                                                              field_index,
				                                                              fill_values));
			}
		});

		return button;
	}

	/**
	 * center=true vertically centers children of different heights, such as a label, a combo and
	 * check boxes, on one line.
	 */
	private static Composite initHorizontalContainer(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);

		RowLayout row_layout = new RowLayout(SWT.HORIZONTAL);
		row_layout.center = true;
		composite.setLayout(row_layout);
		return composite;
	}

	public Control getControl()
	{
		return _control;
	}

	/**
	 * Actions appear left to right in the order they are added: add, rename, remove.
	 */
	private ToolBarManager createFieldActions()
	{
		ToolBarManager manager = new ToolBarManager(SWT.HORIZONTAL);
		manager.add(_add_field);
		manager.add(_rename_field);
		manager.add(_remove_field);

		return manager;
	}

	private ToolBarManager createRowActions()
	{
		ToolBarManager manager = new ToolBarManager(SWT.VERTICAL);
		manager.add(_add_row);
		manager.add(_remove_row);

		return manager;
	}

	/**
	 * Picks the status text by selection count. With nothing selected, 1 row gives the singular
	 * text and 0 or 5 rows give the plural text with that count. With one row selected, index 2 of
	 * 7 rows is formatted as {3, 7} because the index is shown 1-based. With four rows selected
	 * out of 7, the multi-selection pattern gets {4, 7}.
	 */
	void refreshRowCount(int selection_count)
	{
		final int row_count = _dataset.getNumberRows();

		String text;
		switch (selection_count)
		{
			case 0:
				// no selection
				text = row_count != 0 && row_count <= 1 ? TextFactory.getText("1_row")
				                                        : TextFactory.getText("N_rows", new Object[] {Integer.valueOf(row_count)});
				break;

			case 1:
				// single selection
				text = _selection_and_row_count.format(new Object[] {
					Integer.valueOf(_table.getControl().getSelectionIndex() + 1),
					Integer.valueOf(row_count)
				});
				break;

			default:
				// multiple selection
				text = _multiselection_and_row_count.format(new Object[] {
					Integer.valueOf(selection_count),
					Integer.valueOf(row_count)
				});
				break;
		}

		_row_count_label.setText(text);
	}

	/**
	 * Every selection-dependent action starts disabled. Only a write-enabled repository gets the
	 * listener that re-enables them, and in a read-only one the add actions are turned off as
	 * well.
	 */
	private void installTableSelectionListeners()
	{
		_remove_row.setEnabled(false);
		_fill.setEnabled(false);
		_rename_field.setEnabled(false);
		_remove_field.setEnabled(false);
		if (_repo.isWriteEnabled())
		{
			_table.addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener() {
				public void selectionChanged(DatasetTableViewer viewer, int row_selection_count, int field_selection)
				{
					_remove_row.setEnabled(row_selection_count > 0);
					boolean field_selected = field_selection >= 0;
					_fill.setEnabled(field_selected);
					_rename_field.setEnabled(field_selected);
					// Removal needs the selected column at or past _first_removable_field and at
					// least two fields, so the last field can never be removed. With
					// _first_removable_field 1 and three fields, column 0 stays disabled, column 2
					// enables it, and no selection (-1) disables it.
					_remove_field.setEnabled(field_selection >= _first_removable_field && _dataset.getNumberFields() > 1);
				}
			});
		}
		else
		{
			_add_field.setEnabled(false);
			_add_row.setEnabled(false);
		}

		// Installed in both modes, so the status label tracks selection even when the repository
		// is read-only.
		_table.addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener() {
			public void selectionChanged(DatasetTableViewer viewer, int row_selection_count, int field_selection)
			{
				refreshRowCount(row_selection_count);
			}
		});

		// Writes the initial text as if nothing were selected.
		refreshRowCount(0);
	}

	private void installLifespanListeners()
	{
		// Read-only: every control in the lifespan group is disabled and no change listener is
		// attached.
		if (!_repo.isWriteEnabled())
		{
			SwtUtils.setEnabledRecursive(_lifespan_composite, false);
			return;
		}

		_lifespan.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e)
			{
				_operation_support.runOperation(new ChangeDatasetLifespanOperation(DatasetEditorPane.this,
				                                                                   DataSet.getLifespanIDForIndex(_lifespan.getSelectionIndex())));
			}
		});

		// Sharable starts enabled only if the dataset is already reusable.
		_sharable.setEnabled(_dataset.isReusable());
		ControlEnableSynchronizer.synchronize(_reusable, _sharable, false);
		SelectionAdapter toggle_listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// One listener serves both check boxes, so the source widget tells which was
				// toggled. A reusable toggle passes sharable as the secondary button and a
				// sharable toggle passes null, and the flag tells the operation which case it is.
				Button primary = (Button) e.widget;
				boolean is_primary_reusable_button = primary == _reusable;
				Button secondary = null;
				if (is_primary_reusable_button)
				{
					secondary = _sharable;
				}
				_operation_support.runOperation(new ChangeLifespanToggleOperation(_dataset, primary, secondary, is_primary_reusable_button));
			}
		};
		_reusable.addSelectionListener(toggle_listener);
		_sharable.addSelectionListener(toggle_listener);
	}

	/**
	 * Re-syncs the pane with the dataset. It clears the undo history, closes any active cell
	 * editor, then re-reads the table, the lifespan combo and both check boxes.
	 */
	public void reset()
	{
		_operation_support.clearHistory();
		cancelActiveCellEditor();

		_table.refreshDataset();
		_lifespan.select(DataSet.getLifespanIndexForID(_dataset.getLifespan()));
		_reusable.setSelection(_dataset.isReusable());
		_sharable.setSelection(_dataset.isSharable());
	}

	/**
	 * One editing session on a single cell, tied to its row, column and TableItem. apply() runs an
	 * operation only after setChanged(), so committing untouched text changes nothing. cancel()
	 * undoes an attached operation, but every constructor path used in this class leaves it null.
	 */
	class EditContext
	{
		EditContext(int column, int row)
		{
			// Looks up the TableItem by row index in the table.
			this(column, row, _table.getControl().getItem(row));
		}

		EditContext(int column, int row, TableItem item)
		{
			this(column, row, item, null);
		}

		EditContext(int column, int row, TableItem item, IUndoableOperation undo_on_cancel)
		{
			_column = column;
			_row = row;
			_item = item;
			_undo_on_cancel = undo_on_cancel;
		}

		public void apply(String value)
		{
			if (!_changed)
			{
				return;
			}
			// The TableItem is passed along with the column and row into the operation.
			_operation_support.runOperation(new ChangeDatasetValueOperation(DatasetEditorPane.this,
			                                                                _column, _row,
			                                                                value, _item));
		}

		public void cancel()
		{
			if (_undo_on_cancel != null)
			{
				_operation_support.undoOperation(_undo_on_cancel);
			}
		}

		public void setChanged()
		{
			_changed = true;
		}

		final int _row;
		final int _column;
		final TableItem _item;
		final IUndoableOperation _undo_on_cancel;
		/**
		 * Starts false and is set by the cell editor's editorValueChanged callback.
		 */
		private boolean _changed = false;
	}

	void cancelActiveCellEditor()
	{
		// The editing support is created lazily, so before the first edit there is nothing to
		// cancel.
		if (_edit_support != null)
		{
			_edit_support.cancelActiveEditor();
		}
	}

	private void installEditListener()
	{
		_table.getControl().addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event e)
			{
				Table table = (Table) e.widget;
				// Editing opens only when exactly one row is selected; a multi-row selection
				// ignores the double-click.
				if (table.getSelectionCount() != 1)
				{
					return;
				}
				int row = table.getSelectionIndex();
				if (row < 0) return;

				TableItem item = table.getItem(row);
				if (item == null) return;

				int column = findColumn(e.x, e.y, item);
				// A click outside every cell's bounds, for example right of the last column,
				// returns -1 and opens no editor.
				if (column < 0) return;

				// The first double-click here is what creates the editing support.
				getEditingSupport().activateEditor(new EditContext(column, row, item));
			}

			// Scans each column's cell rectangle in this item and returns the first one containing
			// the point.
			int findColumn(int x, int y, TableItem item)
			{
				int column_count = item.getParent().getColumnCount();
				for (int i = 0; i < column_count; i++)
				{
					Rectangle bounds = item.getBounds(i);
					if (bounds.contains(x, y))
					{
						return i;
					}
				}
				
				return -1;
			}
		});
	}

	/**
	 * Keeps one TableEditor overlay and one TextCellEditor for all cells. _edit_context is the
	 * cell being edited, or null when none is. As a selection listener it switches between moving
	 * across a row and moving down a column.
	 */
	public class DatasetEditingSupport implements DatasetTableViewer.DatasetSelectionListener
	{
		DatasetEditingSupport(Table table)
		{
			_table_editor = new TableEditor(table);

			int style = SWT.SINGLE;
			// In a read-only repository the editor still opens, but its text cannot be typed into.
			if (!_repo.isWriteEnabled()) style |= SWT.READ_ONLY;

			_cell_editor = new TextCellEditor(table, style) {
				@Override
				protected void handleDefaultSelection(SelectionEvent event)
				{
					// Captured before super, because super applies the value and applyEditorValue
					// then nulls _edit_context; the saved copy is used to advance to the next
					// cell.
					EditContext context = _edit_context;
					super.handleDefaultSelection(event);

					if (context != null)
					{
						activateNextEditorContext(context);
					}
				}
			};

			_cell_editor.addListener(new ICellEditorListener()
			{
				public void cancelEditor()
				{
					// Deactivates first, then lets the context undo its optional operation before
					// dropping it.
					_cell_editor.deactivate();

					if (_edit_context != null)
					{
						_edit_context.cancel();
						_edit_context = null;
					}
				}

				public void editorValueChanged(boolean oldValidState, boolean newValidState)
				{
					if (_edit_context != null)
					{
						_edit_context.setChanged();
					}
				}

				public void applyEditorValue()
				{
					// This assumes a context is set. TextCellEditor values are Strings, hence the
					// cast.
					_edit_context.apply((String) _cell_editor.getValue());
					_edit_context = null;
				}
			});

			// Copies the cell editor's layout hints into the TableEditor. A minimumHeight of -1
			// means unset, so the TableEditor keeps its own default.
			CellEditor.LayoutData layout = _cell_editor.getLayoutData();
			_table_editor.grabHorizontal = layout.grabHorizontal;
			_table_editor.horizontalAlignment = layout.horizontalAlignment;
			_table_editor.minimumWidth = layout.minimumWidth;
			_table_editor.verticalAlignment = layout.verticalAlignment;
			if (layout.minimumHeight != -1)
			{
				_table_editor.minimumHeight = layout.minimumHeight;
			}

			_table.addRowSelectionListener(this);
			// The initial mode follows the current column selection, the same rule
			// selectionChanged applies later.
			setEditFieldsFirst(_table.getSelectedColumn() < 0);
		}

		/**
		 * In fields-first mode it moves right along the row and wraps to column 0 of the next row;
		 * otherwise it keeps the column and moves down. With 3 fields and 5 rows, (column 2, row
		 * 1) goes to (0, 2), while (column 2, row 4) stops because row 5 does not exist. In column
		 * mode, (1, 1) goes to (1, 2).
		 */
		void activateNextEditorContext(EditContext context)
		{
			final Table table;
			int column = context._column;
			if (_edit_mode_fields_first)
			{
				// advance to the next cell on the edited item
				column++;
				if (column < /* validates against current field count */ _dataset.getNumberFields())
				{
					EditContext editor_context = new EditContext(column, context._row, context._item);
					activateEditor(editor_context);
					return;
				}
				// cycle back to first field
				column = 0;
			}

			// advance to the next row
			int row = context._row + 1;
			if (row >= /* validates against current row count */ _dataset.getNumberRows())
			{
				return;
			}

			// validations passed, activate column editor on next row

			// does the selection need to be updated?
			EditContext editor_context = new EditContext(column,  row);
			table = _table.getControl();
			// The selection only follows the editor if something is selected. Firing the change
			// updates the status label and action states.
			if (table.getSelectionCount() > 0)
			{
				table.setSelection(editor_context._row);
				_table.fireSelectionChanged();
			}

			activateEditor(editor_context);
		}

		void activateEditor(EditContext context)
		{
			// Set before activation so the listener callbacks below see the new cell.
			_edit_context = context;

			// ensure that the row and column are both visible
			Table table = _table.getControl();
			table.showItem(context._item);
			TableColumn column = table.getColumn(context._column);
			table.showColumn(column);

			// set cell value
			_cell_editor.setValue(context._item.getText(context._column));

			// obtain proxy control
			_table_editor.setEditor(_cell_editor.getControl(), context._item, context._column);

			// show and activate
			_cell_editor.activate();

			// set focus
			_cell_editor.setFocus();
		}

		/**
		 * Looks the TableItem up from the row index before activating.
		 */
		public void activateEditor(int column, int row)
		{
			this.activateEditor(new EditContext(column, row));
		}

		public void selectionChanged(DatasetTableViewer viewer, int row_selection, int column_selection)
		{
			// A selected column means column mode (move down on Enter); no column selected means
			// moving across fields.
			setEditFieldsFirst(column_selection < 0);
		}

		public void setEditFieldsFirst(boolean editFieldsFirst)
		{
			_edit_mode_fields_first = editFieldsFirst;
		}

		public void cancelActiveEditor()
		{
			// The context is cleared before deactivating, so no apply or cancel reaches the old
			// cell.
			_edit_context = null;
			_cell_editor.deactivate();
		}

		private boolean _edit_mode_fields_first = true;
		private final TableEditor _table_editor;
		final TextCellEditor _cell_editor;
		EditContext _edit_context;
	}

	public DatasetEditingSupport getEditingSupport()
	{
		// Created on first use and kept for the life of the pane.
		if (_edit_support == null)
		{
			_edit_support = new DatasetEditingSupport(_table.getControl());
		}

		return _edit_support;
	}

	/**
	 * Toolbar runner; RunnerAction calls run(), which only builds the operation from this pane and
	 * runs it, with no row index passed.
	 */
	class RemoveRowActionRunner implements Runnable
	{
		public void run()
		{
			_operation_support.runOperation(new RemoveDatasetRowsOperation(DatasetEditorPane.this));
		}
	}

	class AddRowActionRunner implements Runnable
	{
		public void run()
		{
			_operation_support.runOperation(new AddDatasetRowOperation(DatasetEditorPane.this));
		}
	}

	class AddFieldActionRunner implements Runnable
	{
		public void run()
		{
			// -1 excludes no field, so every existing name is treated as a duplicate.
			InputDialog dialog = createDatasetFieldNameEditDialog(TextFactory.getText("DatasetEditor.addfield"),
			                                                      TextFactory.getText("DatasetEditor.addfield.message"),
			                                                      -1);

			if (dialog.open() != IDialogConstants.OK_ID)
			{
				// user canceled
				return;
			}

			_operation_support.runOperation(new AddDatasetFieldOperation(DatasetEditorPane.this, dialog.getValue()));
		}
	}

	class RenameFieldActionRunner implements Runnable
	{
		public void run()
		{
			// The selected column is both the rename target and the source of the prefilled name.
			// The action is only enabled while a field is selected.
			int field_index = _table.getSelectedColumn();
			InputDialog dialog = createDatasetFieldNameEditDialog(TextFactory.getText("DatasetEditor.renamefield"),
			                                                      TextFactory.getText("DatasetEditor.renamefield.message", new Object[] {_dataset.getField(field_index)}),
			                                                      field_index);

			if (dialog.open() != IDialogConstants.OK_ID)
			{
				// user canceled
				return;
			}

			_operation_support.runOperation(new RenameDatasetFieldOperation(DatasetEditorPane.this, field_index, dialog.getValue()));

		}
	}

	class RemoveFieldActionRunner implements Runnable
	{
		public void run()
		{
			// Removes the field at the currently selected column; enablement already checked
			// _first_removable_field and the field count.
			_operation_support.runOperation(new RemoveDatasetFieldOperation(DatasetEditorPane.this,
			                                                                _table.getSelectedColumn()));
		}
	}

	private IAction createAction(String name, Runnable runner, String tooltip)
	{
		// Label text comes from TextFactory, and a null tooltip key leaves the tooltip unset.
		IAction action = new RunnerAction(TextFactory.getText(name), runner);
		if (tooltip != null)
		{
			action.setToolTipText(TextFactory.getText(tooltip));
		}
		// Every action built here starts disabled in a read-only repository.
		action.setEnabled(_repo.isWriteEnabled());
		return action;
	}

	private IAction createAction(String name, Runnable runner, String tooltip, String image, String disabled_image)
	{
		IAction action = createAction(name, runner, tooltip);

		WPImageCache cache = WPImageCache.getInstance();
		action.setImageDescriptor(cache.getImageDescriptor(image));
		// The disabled image is optional; rename passes none.
		if (disabled_image != null)
		{
			action.setDisabledImageDescriptor(cache.getImageDescriptor(disabled_image));
		}

		return action;
	}

	private Button createButton(Composite parentControl, String name, final ReloadDatasetAction delegate, String tooltip)
	{                                                           
		// init(this) runs before any click can reach run(null), which passes no event.
		delegate.init(this);
		Button button = new Button(parentControl, SWT.PUSH);                             
		button.setText(TextFactory.getText(name));
		button.setToolTipText(TextFactory.getText(tooltip));
		if (_repo.isWriteEnabled())
		{
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					delegate.run(null);
				}
			});
		}
		else
		{
			button.setEnabled(false);
		}

		return button;
	}

	public void setLifespanVisible(boolean visible)
	{
		_lifespan_composite.setVisible(visible);
	}

	public void setFirstRemovableField(int index)
	{
		// A negative index is rejected. The new limit only affects remove-field enablement at the
		// next selection change.
		if (index < 0)
		{
			throw new IllegalArgumentException("invalid field: " + index);
		}

		_first_removable_field = index;
	}

	/**
	 * Zero allows any field to be removed, subject to keeping at least one field.
	 */
	int _first_removable_field = 0;

	final Button _import;
	final Button _reload;
	public final IAction _add_row;
	public final IAction _remove_row;
	public final IAction _add_field;
	public final IAction _rename_field;
	public final IAction _remove_field;

	private final Composite _control;
	private final Composite _lifespan_composite;
	final Combo _lifespan;
	final Button _reusable;
	final Button _sharable;
	final Button _shuffle;
	final Button _fill;

	final DatasetTableViewer _table;

	/**
	 * Null until the first double-click or getEditingSupport() call.
	 */
	private DatasetEditingSupport _edit_support;
	final Repository _repo;
	final OperationSupport _operation_support;
	final DataSet _dataset;

	private final Label _row_count_label;
	/**
	 * Built once from localized patterns. The single pattern gets {1-based row, total rows} and
	 * the multi pattern gets {selected count, total rows}.
	 */
	private final MessageFormat _selection_and_row_count = new MessageFormat(TextFactory.getText("DatasetEditor.status.selection"));
	private final MessageFormat _multiselection_and_row_count = new MessageFormat(TextFactory.getText("DatasetEditor.status.multiselection"));
}
