/*
 * Lets the user view and edit field-name equivalency rules grouped by family. A read-only combo
 * lists family names gathered from the equivalency context and from every assignment detector, and
 * the table shows the rules of whichever family the combo currently names. The content provider
 * reads the combo text on each refresh, so switching families needs only a viewer refresh. Cell
 * edits, additions and removals change the rules held in _context directly and mark the ASM
 * preference family dirty. performOk saves the equivalency context and then runs ASM.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.asm.ASMPreferencePageFamily;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext.EquivalencyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Presents the user with the equivalent named fields from the
 * FieldAssignmentDetectorContext.  Each family can be selected
 * and edited.
 */
public class FieldNameEquivalencyPreferencePage
		extends org.eclipse.jface.preference.PreferencePage
		implements IWorkbenchPreferencePage, SelectionListener {

	@Override
	public void widgetSelected(SelectionEvent event) {
		// No processing in this method
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// No processing in this method
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite root = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
		
		// Two grid columns: the combo spans both, the table takes column one across three rows,
		// and the Add and Remove buttons fall into column two beside it, one per row.
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		_combo = new Combo(root, SWT.READ_ONLY);
		_combo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
		
		Composite table_comp = new Composite(root, SWT.NONE);
		table_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		// MULTI selection lets the Remove button delete several rules at once.
		_table_viewer = new TableViewer(table_comp, SWT.MULTI | SWT.FULL_SELECTION);
		_table_viewer.getTable().setHeaderVisible(true);
		
		// The table needs its own composite because TableColumnLayout sizes the columns of the
		// single table inside it. Equal weights of 1 give each of the three columns a third of the
		// width.
		TableColumnLayout column_layout = new TableColumnLayout();
		table_comp.setLayout(column_layout);
		
		TableColumn column = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
		column.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"));
		column_layout.setColumnData(column, new ColumnWeightData(1, true));
		
		column = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
		column.setText(TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"));
		column_layout.setColumnData(column, new ColumnWeightData(1, true));
		
		column = new TableColumn(_table_viewer.getTable(), SWT.LEFT);
		column.setText(TextFactory.getText("Type"));
		column_layout.setColumnData(column, new ColumnWeightData(1, true));
		
		// The order of these property names must match the cell editors set below and the column
		// indexes used by LabelProvider. The cell modifier receives these names to tell which
		// field is being read or written.
		_table_viewer.setColumnProperties(new String[] {SOURCE, DESTINATION, TYPE});
		_table_viewer.setContentProvider(new ContentProvider());
		_table_viewer.setLabelProvider(new LabelProvider());
		_table_viewer.setInput(this);
		// Every cell of every rule is editable.
		_table_viewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				// The value returned here seeds the cell editor: plain strings for the two text
				// editors, and an index for the combo editor.
				EquivalencyRule rule = (EquivalencyRule) element;
				if (SOURCE.equals(property)) 
					return rule.getSourceValue();
				if (DESTINATION.equals(property))
					return rule.getDestinationValue();
				// The type is given to the ComboBoxCellEditor as an item index: 0 for an exact
				// match and 1 for a regular expression, following the order of the editor's items.
				if (TYPE.equals(property))
					return new Integer(rule.isRegex() ? 1 : 0);
				throw new IllegalArgumentException ("Didn't recognize: " + property);
			}

			@Override
			public void modify(Object object, String property, Object value) {
				// The viewer may pass the table Item rather than the rule, so the rule is taken
				// from the item's data.
				if (object instanceof Item)
					object = ((Item) object).getData();
				EquivalencyRule rule = (EquivalencyRule) object;
				if (SOURCE.equals(property))
					rule.setSourceValue((String) value);
				if (DESTINATION.equals(property))
					rule.setDestinationValue((String) value);
				// The combo editor returns the chosen index, so 1 sets regex mode and 0 clears it.
				if (TYPE.equals(property))
					rule.setRegex(((Integer) value).intValue() != 0);
				// The refresh makes the label provider read the changed rule again. Marking the
				// family dirty records that rules changed without ASM having run.
				_table_viewer.refresh();
				ASMPreferencePageFamily.getInstance().setDirty(true);
			}
		});
		
		// The item order here defines the index mapping used by getValue and modify.
		ComboBoxCellEditor combo_editor = new ComboBoxCellEditor(_table_viewer.getTable(), new String[] {
				TextFactory.getText("Exact_Match"),
				TextFactory.getText("Regular_Expression")
		});
		_table_viewer.setCellEditors(new CellEditor[] {
				new TextCellEditor(_table_viewer.getTable()),
				new TextCellEditor(_table_viewer.getTable()),
				combo_editor});
		
		Button button = new Button(root, SWT.NONE);
		button.setText(TextFactory.getText("Add"));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		Button remove_button = new Button(root, SWT.NONE);
		remove_button.setText(TextFactory.getText("Remove"));
		remove_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		// A HashSet merges families named by both the context and the detectors. For example,
		// context {"b"} and a detector with {"a","b"} give the sorted list a, b, and "a" is
		// selected.
		Set<String> family_set = new HashSet<String>(_context.getEquivalencyContext().getFamilies());
		for (FieldAssignmentDetector detector : _context.getAssignmentDetectorList())
			family_set.addAll(detector.getFieldEquivalencyFamilies());
		ArrayList<String> families = new ArrayList<String>(family_set);
		Collections.sort(families);
		for (String family : families) {
			_combo.add(family);
		}
		if (_combo.getItemCount() > 0)
			_combo.select(0);
		// A rule belongs to a family: with none to choose there is nothing to add to.
		button.setEnabled(_combo.getItemCount() > 0);
		// Selecting another family only needs a refresh, because getElements reads the combo text
		// each time.
		_combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				_table_viewer.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			
		});
		
		button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The new rule goes into the family shown in the combo, as an exact match, with
				// the column headings as placeholder text. Selecting it points the user at the row
				// to edit.
				EquivalencyRule rule = _context.getEquivalencyContext().addRule(_combo.getText(), 
						TextFactory.getText("FieldNameEquivalencyPreferencePage.source_name"),
						TextFactory.getText("FieldNameEquivalencyPreferencePage.destination_field_name"),
						false);
				_table_viewer.refresh();
				_table_viewer.setSelection(new StructuredSelection(rule));
				// Haven't run ASM yet for customized equivalencies
				ASMPreferencePageFamily.getInstance().setDirty(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			
		});
		
		remove_button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Each selected rule is removed from the context before the single refresh.
				StructuredSelection selection = (StructuredSelection) _table_viewer.getSelection();
				for (Object rule : selection.toArray())
					_context.getEquivalencyContext().removeRule((EquivalencyRule) rule);
				_table_viewer.refresh();
				// Haven't run ASM yet for customized equivalencies
				ASMPreferencePageFamily.getInstance().setDirty(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// The input was set before the combo was filled, so this refresh makes the table show the
		// rules of the first selected family.
		_table_viewer.refresh();
		
		return root;
	}

	@Override
	public boolean performOk() {
		// Saves the edited context, then runs ASM with this page's shell. Returning true lets the
		// dialog close.
		_context.saveEquivalencyContext();
		ASMPreferencePageFamily.getInstance().runASM(getShell());
		return true;
	}

	
	
	private class ContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
		}

		@Override
		public Object[] getElements(Object parent) {
			// Returns the rules of the family currently named in the combo. The parent argument,
			// which is this page, is ignored.
			return _context.getEquivalencyContext().getFamily(_combo.getText()).toArray();
		}
		
	}
		
	private class LabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int column_index) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int column_index) {
			// Column indexes 0, 1 and 2 follow SOURCE, DESTINATION and TYPE. Any other index
			// yields null.
			EquivalencyRule rule = (EquivalencyRule) element;
			if (column_index == 0)
				return rule.getSourceValue();
			if (column_index == 1)
				return rule.getDestinationValue();
			if (column_index == 2)
				return rule.isRegex() ? TextFactory.getText("Regular_Expression") : TextFactory.getText("Exact_Match");
			return null;
		}
		
	}
	
	/**
	 * Each page builds its own context. All edits change it in memory until performOk saves it.
	 */
	private FieldAssignmentDetectorContext _context = new FieldAssignmentDetectorContext();
	private TableViewer _table_viewer;
	private Combo _combo;
	/**
	 * The property keys link the column order, the cell editors and the cell modifier.
	 */
	private static final String SOURCE = "source";
	private static final String DESTINATION = "destination";
	private static final String TYPE = "type";
}
