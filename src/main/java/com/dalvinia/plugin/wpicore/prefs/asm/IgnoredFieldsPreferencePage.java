package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

/** A preferences page that edits the ignored field names and the ignored field values.
 */
public class IgnoredFieldsPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	public IgnoredFieldsPreferencePage()
	{
		// Title and image go to the superclass constructor instead of being set afterwards.
		super(TextFactory.getText("IgnoredFieldsPreferencesPage.title"), WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		// No Restore Defaults or Apply button; saving happens only in performOk.
		this.noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		_workbench = workbench;
	}

	/** Create the lists for names and values with a section for each on the same page.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(new GridLayout());

		// Must be created before the savers, whose constructors read and load through _context.
		_context = new FieldAssignmentDetectorContext();
		// Each saver loads its file as soon as it is constructed.
		_name_saver = new EditableListSaver("ignored_field_names.txt");
		createSectionFor(_name_saver, result, "ignored_names");

		_value_saver = new EditableListSaver("ignored_field_values.txt");
		createSectionFor(_value_saver, result, "ignored_values");

		/* Context help for the page.
		 */
		_workbench.getHelpSystem().setHelp(result, "com.dalvinia.analyzer.help.asm_ignored_fields");

		return result;
	}

	private ColumnData createColumnData(String enumeration)
	{
		final int width = convertWidthInCharsToPixels(50);
		return new ColumnData(
			TextFactory.getText("IgnoredFieldsPreferencesPage." + enumeration + "_column_title"),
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

	private void createSectionFor(EditableListSaver manager, Composite parent, String enumeration)
	{
		HelperControls.createSectionFor(
			manager._list,
			createColumnData(enumeration),
			parent,
			null,
			"IgnoredFieldsPreferencesPage." + enumeration,
			Section.TWISTIE|Section.DESCRIPTION|Section.EXPANDED
		);
	}

	/** Save the ignored field name and value files as needed, then rerun ASM.
	 */
	@Override
	public boolean performOk()
	{
		// Saving stops at the first failing file, but ASM still runs because of the
		// non-short-circuit &. If the names fail to save, the values are not saved, ASM runs, and
		// the result is false.
		return
			(_name_saver.checkSave()
			&&
			_value_saver.checkSave()
			&&
			super.performOk())
			&
			/* Rebuild the ASM code so it will reflect the newly saved changes.
			 */
			ASMPreferencePageFamily.getInstance().runASM(this.getShell());
	}

	/** Keeps track of the file an ignore set is saved to, and has an EditableList
	 * to edit the set.
	 */
	class EditableListSaver
	{
		public EditableListSaver(String preferences_filename)
		{
			/* Keep the preference file around so we know where to save the ignored items.
			 */
			_prefs = _context.getPreferenceFile(preferences_filename);
			/* Use the context helper function to read the ignored items from the preferences file.
			 */
			Set<String> items = new TreeSet<String>();
			// Fills items in place; the TreeSet keeps them sorted and unique.
			_context.loadIgnoreSet(_prefs, items);

			_list = new ASMEditableList(items);
			_list.setKeepBlankFields(true);
		}

		/** If the list has unsaved changes, save them to the preferences file.
		 * Shows an error dialog and returns false if saving fails.
		 */
		public boolean checkSave()
		{
			// Only changed lists are written, so pressing OK with no edits writes no file.
			if (_list._changed) {
				try {
				   _context.saveIgnoreSet(_prefs, _list.getItems());
				   // The flag is cleared only after a successful save, so a failed list is
				   // attempted again on the next OK.
				   _list._changed = false;
				}
				catch (IOException e) {
					Debug.log.out("TransactionBlockPerferencePage - error saving block lists", e);
					ErrorDialog.openError(
						IgnoredFieldsPreferencePage.this.getShell(),
						null,
						null,
						new Status(
							IStatus.ERROR,
							"com.dalvinia.wpicore",
							0,
							TextFactory.getText("IgnoredFieldsPreferencesPage.error_saving"),
							e
						)
					);
					// false stops the && chain in performOk before later saves.
					return false;
				}
			}
			return true;
		}
		private final PreferenceFile _prefs;
		final EditableList _list;
	}

	/** The workbench supplied in init.
	 */
	protected IWorkbench _workbench = null;

	/** A context with helper functions to load/save ignore sets.
	 */
	FieldAssignmentDetectorContext _context;
	private EditableListSaver _name_saver;
	private EditableListSaver _value_saver;
}
