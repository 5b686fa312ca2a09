package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.DynamicallyNamedField;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

/** A preferences page that lets you specify the names
 * of fields whose values dynamically control that of other fields.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DynamicallyNamedFieldsPreferencesPage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	public DynamicallyNamedFieldsPreferencesPage()
	{
		this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// No Restore Defaults or Apply button; the file is written only by performOk.
		this.noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		// createContents and getImage dereference the workbench, so init must run before either.
		_workbench = workbench;
	}

	/** Create the lists of identifying field names and of their dependant field names,
	 * linking them together so that selecting an identifying field name loads
	 * its dependant field names into the other list.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		SashForm result = new SashForm(parent, SWT.VERTICAL|SWT.SMOOTH);

		// Load the names defined from a configuration file.
		_elements = DynamicallyNamedField.createIdentityToDependantView(getDynamicFieldsConfigurationFile());

		// Fill the first list with the field names serving as the "identity" field names.
		IdentityEditorList identity = new IdentityEditorList();
		// IdentityEditorList reads _elements.keySet() in its constructor, so the file must be
		// loaded before this line.
		createSectionFor(identity, result, "identifier");

		// Create the list of the dependant fields whose names this controls.
		DependantEditorList dependants = new DependantEditorList();
		// Area holding either the dependants or the "no selection" label.
		final Composite dependants_area = new Composite(result, SWT.NONE);
		// Use a StackLayout so that the dependants can be swapped out with the label when nothing is selected.
		final StackLayout list_masker = new StackLayout();
		dependants_area.setLayout(list_masker);

		final Label no_selection = new Label(dependants_area, SWT.CENTER|SWT.WRAP);
		no_selection.setText(TextFactory.getText("DynamicallyNamedFieldsPrefs.dependants_no_selection"));
		// Nothing is selected at creation, so the label starts on top.
		list_masker.topControl = no_selection;

		// The section is a child of dependants_area so the StackLayout can swap it with the label.
		final Section dependant_section = createSectionFor(dependants, dependants_area, "dependants");

		// Show the dependants of the selected identity field.
		identity._table_manager.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				// If one item is selected
				StructuredSelection ss = (StructuredSelection)event.getSelection();
				Set<String> set = null;
				// Only a single selection looks up dependants. A key with no entry in _elements
				// also gives null and is treated as no selection.
				if (ss.size() == 1)
					set = _elements.get(ss.getFirstElement());

				// Use a convenience shorthand for whether there is or isn't a selection.
				boolean has_selection = set != null;
				if (!has_selection) {
					// but for setItems, use an empty set for the negative case.
					set = Collections.EMPTY_SET;
				}

				// An empty set rather than null is passed when nothing is selected.
				dependants.setItems(set);

				// Update what is displaying.
				Control c = has_selection ? dependant_section : no_selection;
				// Relayout only when the visible control switches.
				if (c != list_masker.topControl) {
					list_masker.topControl = c;
					dependants_area.layout();
				}
			}
		});

		/* Context help for the page.
		 */
		_workbench.getHelpSystem().setHelp(result, "com.dalvinia.analyzer.help.asm_dynamic_names");

		return result;
	}

	private ColumnData createColumnData(String enumeration)
	{
		final int width = convertWidthInCharsToPixels(50);
		return new ColumnData(
			TextFactory.getText("DynamicallyNamedFieldsPrefs." + enumeration + "_column_title"),
			false,
			width,
			true,
			true,
			false,
			SWT.LEFT,
			true,
			width
		);
	}

	private Section createSectionFor(EditableList list, Composite parent, String enumeration)
	{
		return HelperControls.createSectionFor(
			list,
			createColumnData(enumeration),
			parent,
			null,
			"DynamicallyNamedFieldsPrefs." + enumeration,
			Section.DESCRIPTION|Section.EXPANDED
		);
	}

	/** Editable list of the identifying field names; renaming a name keeps its dependants.
	 */
	class IdentityEditorList
		extends EditableList
	{
		IdentityEditorList()
		{
			super(_elements.keySet());
		}

		/** handle case where the key string has changed for a field name which might remap it to new values.
		 */
		@Override
		public void textModified(Object old_key, int row, int col, String new_key)
		{
			// Remove first so the value set can be re-added under the new key; null if the old key
			// had no entry.
			Set<String> values = _elements.remove(old_key);

			// An empty new name drops the entry and its dependants unless blank fields are kept.
			if (_keep_blank_fields || new_key.length() > 0) {
				/* Handle case where another entry had the same key string
				 * by removing the old element as a duplicate and overwriting its value list for replacement.
				 */
				if (_elements.containsKey(new_key)) {
					// A clash with an existing name discards that entry's dependants. Renaming "a"
					// to an existing "b" leaves a's dependants under "b".
					_table_manager.removeItem(new_key);
				}
				// Remove the old key and replace with the new one in the table.
				_table_manager.replaceItem(old_key, new_key);
				// If there were no values associated with that key, use an empty list of values.
				if (values == null) {
					// TreeSet keeps dependant names sorted and without duplicates.
					values = new TreeSet<String>();
				}
				// Add the new key and list of values.
				_elements.put(new_key, values);
			}
			else {
				// The removed value set is not put back, so the dependants of a blanked name are
				// lost.
				_table_manager.removeItem(old_key);
			}
		}

		/** Remove the selected elements and mark the ASM settings dirty.
		 */
		@Override
		public void removeSelection()
		{
			super.removeSelection();
			ASMPreferencePageFamily.getInstance().setDirty(true);
		}
	}

	/** We listen to changes to this list so we can validate list element names every time it changes.
	 */
	class DependantEditorList
		extends ASMEditableList
	{
		DependantEditorList()
		{
			/* Fill with an empty set until an identity field is selected.
			 */
			super(Collections.EMPTY_SET);
		}

		@Override
		public void dataChanged()
		{
			super.dataChanged();
			// Revalidate the whole map after every change so the page's validity and error message
			// stay current.
			validate();
		}

		@Override
		public Image getImage(Object element, int columnIndex) {
			// Attempt to parse the name to ensure it is valid.
			try {
				// Only whether the constructor throws matters; the object is discarded.
				new DynamicallyNamedField(element.toString(), "foo");
			}
			catch(RuntimeException e) {
				// Dependant names that fail to parse show the workbench error icon.
				return _workbench.getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			}
			// Otherwise use the default image.
			return super.getImage(element, columnIndex);
		}
	}

	// Each dependant is checked against its own identity key. The first failure sets the message
	// and marks the page invalid; a null message clears any earlier error.
	void validate() {
		String message = null;
		// Stop after the first detected error.
		set_iteration:
		for (Map.Entry<String, Set<String>> item : _elements.entrySet()) {
			for (String dependant : item.getValue()) {
				try {
					new DynamicallyNamedField(dependant, item.getKey());
				}
				catch(RuntimeException e) {
					message = TextFactory.getText("DynamicallyNamedFieldsPrefs.error_invalid_dependant", new Object[]{dependant});
					// The labelled break leaves both loops, so only the first invalid dependant is
					// reported.
					break set_iteration;
				}
			}
		}

		// An invalid page cannot be confirmed with OK.
		this.setValid(message == null);
		this.setErrorMessage(message);
	}

	/** Save the dynamic field names configuration file and rerun ASM. */
	@Override
	public boolean performOk()
	{
		try {
			// The file is saved before super.performOk and ASM run. On failure neither runs, and
			// false keeps the dialog open.
			DynamicallyNamedField.saveIdentityDependantView(_elements, getDynamicFieldsConfigurationFile());
		}
		catch (IOException e) {
			Debug.log.out("DynamicallyNamedFieldsPreferencesPage - error saving dynamic field names configuration", e);
			ErrorDialog.openError(
				this.getShell(),
				null,
				null,
				new Status(
					IStatus.ERROR,
					"com.dalvinia.wpicore",
					0,
					TextFactory.getText("DynamicallyNamedFieldsPrefs.error_saving"),
					e
				)
			);
			return false;
		}

		// With && here, ASM is skipped when super.performOk returns false.
		return
			super.performOk()
			&&
			/* Rebuild the ASM code so it will reflect the newly saved changes.
			 */
			ASMPreferencePageFamily.getInstance().runASM(this.getShell());
	}

	// A new context on each call; loading and saving resolve the same file name.
	private PreferenceFile getDynamicFieldsConfigurationFile() {
		// The ASM detector dynamic field names file.
		return new FieldAssignmentDetectorContext().getPreferenceFile("DynamicFieldNames.txt");
	}

	/** The workbench, used for the help system and shared images.
	 */
	IWorkbench _workbench;

	/** Sets of names of fields that govern the name of other fields.
	 * This is the view of a file that the lists on the page edit.
	 */
	Map<String, Set<String>> _elements;
}
