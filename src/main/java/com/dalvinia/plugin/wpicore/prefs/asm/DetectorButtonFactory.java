/*
 * Builds the button bar for the detection rule table: Add, Duplicate, Import, Remove and Test,
 * created in that order. Duplicate and Test act on the rules selected in the table, and their
 * enabled state is tied to that selection. Import opens a URL dialog filtered to .properties files
 * and hands the chosen URL to the model's importRuleFromUrl. Test runs TestDetectionRulesJob on
 * the selected rules in a progress dialog. The Remove button's enablement comes from
 * RemovableDetectorRuleSelection.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.UrlImportDialog;
import com.dalvinia.plugin.wpicore.prefs.ButtonBarFactory;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.net.URL;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class DetectorButtonFactory extends ButtonBarFactory {
	
	/**
	 * Buttons are created in this order, which is the order they take in the parent composite.
	 */
	public void createButtons()
	{
		createAddButton();
		createCopyButton();
		createImportButton();
		createRemoveButton();
		createTestButton();
	}

	/**
	 * Makes the Remove button's enabled state follow RemovableDetectorRuleSelection.
	 */
	protected ControlSelectionEnabler createRemovableListener(Button button)
	{
		return new RemovableDetectorRuleSelection(button);
	}

	public void createCopyButton()
	{
		// The editable list must be a DetectionRuleSetEditor, or this cast fails.
		createCopyButton(getParent(), (DetectionRuleSetEditor)getEditableList(), getType());
	}
	
	private static void createCopyButton(
		Composite parent,
		final DetectionRuleSetEditor editor,
		String type)
	{
		final Button copy_button = new Button(parent, SWT.PUSH);
		copy_button.setText(TextFactory.getText("DetectorButtonFactory.duplicate", new Object[]{type}));
		copy_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Each selected rule is copied separately. The copy joins the active set in its
				// constructor, and addItem shows it in the table.
				for (Iterator i=((IStructuredSelection)editor._table_manager.getViewer().getSelection()).iterator();
					i.hasNext();)
				{
					DetectionRule source = (DetectionRule)i.next();
					DetectionRule copy = new DetectionRule(source);
					editor._table_manager.addItem(copy, false);
				}
			} // widgetSelected
		});
		// Ties the button's enabled state to the table selection through ControlSelectionEnabler.
		ControlSelectionEnabler.enableOnSelection(editor._table_manager, copy_button);
	}

	public void createImportButton()
	{
		// The model is reached through the editor's _rules field. Import is not tied to the
		// selection, because it needs no selected rule.
		createImportButton(getParent(), ((DetectionRuleSetEditor)getEditableList())._rules, getType());
	}
	
	private static void createImportButton(
		Composite parent,
		final DetectionRulesModel rules,
		String type)
	{
		final Button import_button = new Button(parent, SWT.PUSH);
		import_button.setText(TextFactory.getText("DetectorButtonFactory.import", new Object[]{type}));
		import_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				Shell shell = ((Control)e.widget).getShell();
				UrlImportDialog dialog = new UrlImportDialog(shell);
				dialog.setFileBrowseFilterExtensions("*.properties"); //$NON-NLS-1$
				dialog.open();
				// A null URL leaves the rules untouched.
				URL url = dialog.getUrl();
				if (url != null) {
					rules.importRuleFromUrl(shell, url);
				}
			} // widgetSelected
		});
	}

	public void createTestButton()
	{
		createTestButton(getParent(), (DetectionRuleSetEditor)getEditableList(), getType());
	}
	
	private static void createTestButton(
		Composite parent,
		final DetectionRuleSetEditor editor,
		String type)
	{
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(TextFactory.getText("DetectorButtonFactory.test", new Object[]{type}));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				Shell shell = ((Control)e.widget).getShell();
				// The job receives the current selection as a list. The job is shown in a progress
				// dialog before it is scheduled, as in the import path.
				TestDetectionRulesJob job = new TestDetectionRulesJob(
					shell, ((IStructuredSelection)editor._table_manager.getViewer().getSelection()).toList()); 
				editor._rules.getProgressService().showInDialog(shell, job);
				job.schedule();
			}
		});
		ControlSelectionEnabler.enableOnSelection(editor._table_manager, button);
	}
	
	
}
