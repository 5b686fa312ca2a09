package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.ButtonBarFactory;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.Section;

/** Preference page for the ASM field detectors.
 */
public class DetectorPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	/**
	 * Both the Restore Defaults and Apply buttons are removed, so edits are committed only through
	 * performOk.
	 */
	public DetectorPreferencePage()
	{
		this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
		this.noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// createContents dereferences _detection_rules, so init must run first to create the
		// model.
		_detection_rules = new DetectionRulesModel(workbench);
	}

	/** The overall view of the page.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		// Vertical sash with the rule set section above and the rule property editor below,
		// resizable by the user.
		SashForm result = new SashForm(parent, SWT.VERTICAL|SWT.SMOOTH);

		// Create sets of detection rules in this container.
		HelperControls.createSectionFor(
			/* Add the widget containing and editing the overall sets of rules.
			 */
			_detection_rules.createRuleSetEditor(),
			/* Set up the rule name column, sized dynamically.
			 */
			createColumnData("rule_name"),
			result,
			/* Add the button bar for managing the rules.
			 */
			new DetectorButtonFactory(),
			/* Prefix of the text keys for the section.
			 */
			"DetectorPreferencePage.rule_name",
			Section.DESCRIPTION|Section.EXPANDED
		);

		// Create the property table for display and editing.
		createPropertyTable(result);

		// Start loading the detectors to display.
		this.scheduleLoadDetectors();
		// Context help for the page.
		_detection_rules._workbench.getHelpSystem().setHelp(result, "com.dalvinia.analyzer.help.asm_detectors");

		return result;

	}

	/** Create the property table used to edit detector values. */
	private void createPropertyTable(Composite parent)
	{
		/* Use a StackLayout so we can choose which control to display: the editing table
		 * or the "no selection" label.
		 */
		Composite swap = new Composite(parent, SWT.NONE);
		final StackLayout stacker = new StackLayout();
		swap.setLayout(stacker);

		final Label no_selection = new Label(swap, SWT.CENTER|SWT.WRAP);
		no_selection.setText(TextFactory.getText("DetectorPreferencePage.no_selection"));
		// Nothing is selected when the page is built, so the label starts on top.
		stacker.topControl = no_selection;

		// The editor must exist before its _table_manager is asked to build the parameter table.
		final DetectionRuleEditor editor = _detection_rules.createRuleEditor();

		final Section table_surface = new Section(swap, Section.DESCRIPTION|Section.EXPANDED);
		table_surface.setText(TextFactory.getText("DetectorPreferencePage.rule_editor_title"));
		table_surface.setDescription(TextFactory.getText("DetectorPreferencePage.rule_editor_description"));
		Composite table_holder = new Composite(table_surface, SWT.NONE);
		table_holder.setLayout(new BorderLayout());
		Control table = editor._table_manager.createTable(
			table_holder,
			new ColumnData[] {
				createColumnData("rule_parameter"),
				createColumnData("rule_value")
			},
			SWT.MULTI | SWT.BORDER,
			false
		);
		table.setLayoutData(BorderLayout.CENTER);

		/* Display a button bar to manage the rule parameters.
		 */
		ButtonBarFactory factory = new ButtonBarFactory();
		factory.setType(TextFactory.getText("DetectorPreferencePage.rule_row_type"));
		factory.setEditableList(editor);
		Control buttons = factory.createButtonBar(table_holder);
		buttons.setLayoutData(BorderLayout.EAST);
		/* Use the above controls in the section.
		 */
		table_surface.setClient(table_holder);

		/* Update the view whenever the selection changes.  This swaps the display with
		 * the "no selection" label or the editable table, as appropriate.
		 */
		_detection_rules.getRuleSetEditor()._table_manager.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {

			/** Display the property table if a single rule is selected. */
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Assumes the rule set viewer always supplies a StructuredSelection; any other
				// ISelection type would throw ClassCastException here.
				StructuredSelection ss = (StructuredSelection)event.getSelection();
				boolean single = ss.size() == 1;
				// An empty or multiple selection gives null, so the editor keeps its last rule
				// while hidden behind the label.
				DetectionRule rule = single ? (DetectionRule)ss.getFirstElement() : null;

				if (rule != null)
					_detection_rules.getRuleEditor().setRule(rule);

				Control c = single ? table_surface : no_selection;
				// Relayout only when the visible control actually switches, not on every selection
				// change.
				if (c != stacker.topControl) {
					stacker.topControl = c;
					swap.layout();
				}
			}
		});
	}

	/** Load the detection rules asynchronously on the display thread. */
	private void scheduleLoadDetectors()
	{
		/* Delay loading the rules until the page has been created.
		 */
		this.getControl().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The result of busyRun is ignored, so updateElements runs whether or not loading
				// succeeded.
				busyRun(_detection_rules.getLoader(), "err_load");
				_detection_rules.getRuleSetEditor().updateElements();
			}
		});
	}

	/** Perform a "busy cursor" run with an error dialog if it fails */
	boolean busyRun(IRunnableWithProgress runnable, String key)
	{
		// Any exception from the runnable, including interruption, is reported. The key picks the
		// message, e.g. "err_load" reads "DetectorPreferencePage.err_load" with the exception's
		// localized message as its argument.
		try {
			_detection_rules.getProgressService().busyCursorWhile(runnable);
		}
		catch(Exception e) {
			ErrorDialog.openError(
				this.getControl().getShell(),
				null,
				null,
				new Status(
					IStatus.ERROR,
					"com.dalvinia.wpicore",
					0,
					TextFactory.getText("DetectorPreferencePage." + key, new Object[] {e.getLocalizedMessage()}),
					e
				)
			);
			// performOk relies on false here to skip super.performOk after a failed save.
			return false;
		}

		return true;
	}

	/** Save the detectors to the object model files.
	 */
	@Override
	public boolean performOk()
	{
		/* Use the non-short-circuit AND operator to ensure ASM is run no matter what.
		 */
		return
			(this.busyRun(_detection_rules.getSaver(), "err_save")
			&&
			super.performOk())
			&
			/* Rebuild the ASM code so it will reflect the newly saved changes.
			 */
			ASMPreferencePageFamily.getInstance().runASM(this.getShell());
	}

	@Override
	public boolean performCancel()
	{
		// Edits are dropped through the model; nothing is saved on cancel.
		_detection_rules.cancelEdits();
		return super.performCancel();
	}

	/** Create the data for the column whose title is given by the enumeration.
	 */
	private ColumnData createColumnData(String enumeration)
	{
		// Width of 50 characters in the page's font, used for both width arguments of ColumnData.
		final int width = convertWidthInCharsToPixels(50);
		return new ColumnData(
			TextFactory.getText("DetectorPreferencePage." + enumeration + "_column_title"),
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

	/**
	 * Null until init; shared by the page, the selection listener and the load and save runs.
	 */
	DetectionRulesModel _detection_rules;
}
