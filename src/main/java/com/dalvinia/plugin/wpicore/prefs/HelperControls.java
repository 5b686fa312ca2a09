package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.swt.helpers.SetEditorTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Collection of static methods which provide predefined controls or groups of controls.
 */
public abstract class HelperControls {

	/**
	 * Creates the standard section grouping for a set-based property table and buttons to manage it.
	 * @param table The table to use as the content provider of the section (with associated
	 * 	buttons to add/remove/etc.)
	 * @param single_column Column definition for the table.
	 * @param parent The parent to create the section.  This is not required to use a GridLayout,
	 * 	but makes things tidy if it does.
	 * @param button_bar Button bar factory to use; a default one is created if null.
	 * @param resource_key Properties key prefix for pulling the
	 * 	strings associated with this section.  Specifically, passes this directly to 
	 * 	TextFactory.getText() with "_title", "_description" and "_type" appended to look up the keys.
	 * @param section_code Section style bits; the description is only set when Section.DESCRIPTION
	 * 	is included.
	 * @return The created section, which has all of the table and button controls as the client.  If
	 * 	the parent layout is a GridLayout, then the section will be bound
	 * 	to a GridData (fill, fill, grab both) and wired up for collapse events.
	 */
	public static Section createSectionFor (SetEditorTable table,
			ColumnData single_column,
			Composite parent,
			ButtonBarFactory button_bar,
			String resource_key,
			int section_code) {
		// The section's client holds the table in the center and the button bar to the east.
		Section section;
		section = new Section(parent, section_code);
		section.setText(TextFactory.getText(resource_key + "_title"));
		// The description key is only looked up when the style asks for a description.
		if ((section_code & Section.DESCRIPTION) == Section.DESCRIPTION) 
			section.setDescription(TextFactory.getText(resource_key + "_description"));
		
		// Handles the collapsed GridData on the section
		if (parent.getLayout() instanceof GridLayout) {
			// Other layouts get no layout data and no collapse listener.
			section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			section.addExpansionListener(SectionLayoutCollapser.INSTANCE);
		}
		
		Composite client = new Composite(section, SWT.NONE);
		client.setLayout(new BorderLayout());
		ColumnData columns[] = new ColumnData[] {single_column};
		// Only the one column is given; the table allows multiple selection.
		table._table_manager.createTable(client, columns, SWT.BORDER | SWT.MULTI, false).setLayoutData(BorderLayout.CENTER);
		// Load the elements once the table exists.
		table.updateElements();
		if (button_bar == null)
			button_bar = new ButtonBarFactory();
		// The string under resource_key + "_type" is handed to the button bar before it builds its
		// buttons.
		button_bar.setType(TextFactory.getText(resource_key + "_type"));
		button_bar.setEditableList(table);
		button_bar.createButtonBar(client).setLayoutData(BorderLayout.EAST);
		// Set the client last, once the table and buttons exist.
		section.setClient(client);
		return section;
	}
}
