/*
 * Shows the model's rules in a one-column table of names, and the table edits the model's active
 * set directly. Adding a row creates a DetectionRule, which joins that set on its own. Removing
 * rows asks each rule to requestDelete and drops only the rules that accept. Editing a cell
 * renames the rule, and clearing the name deletes it.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.helpers.SetEditorTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;

class DetectionRuleSetEditor extends SetEditorTable {
	
	/**
	 * The table is backed by the model's active set itself. New rows are not opened for editing
	 * automatically.
	 */
	DetectionRuleSetEditor(DetectionRulesModel rules)
	{
		super(rules._active_rules);
		_rules = rules;
		setAutoEditNewRows(false);
	}

	public String getText(Object element, int column_index)
	{
		return ((DetectionRule)element).getName();
	}

	/**
	 * Rules whose requestDelete returns false are not returned, so they stay in the table.
	 */
	protected Collection<DetectionRule> removingElements(
		IStructuredSelection selection)
	{
		Collection removed = new ArrayList(selection.size());
		for (Iterator i=selection.iterator(); i.hasNext();) {
			DetectionRule rule = (DetectionRule) i.next();
			if (rule.requestDelete()) removed.add(rule);
		}
		return removed;
	}

	/**
	 * Called in response to an "add" button press.
	 */
	protected Object createNewRowElement()
	{
		return new DetectionRule(_rules);
	}
	
	/**
	 * @see com.dalvinia.swt.table.ITableElementModifier#textModified(java.lang.Object, int, int, java.lang.String)
	 */
	public void textModified(
		Object elem,
		int column_index,
		int text_pos,
		String new_text)
	{
		// When blank fields are not kept, clearing a name removes the row and queues the rule for
		// deletion instead of giving it an empty name.
		boolean not_empty = _keep_blank_fields || (new_text.length()>0);
		if (not_empty) {
			((DetectionRule)elem).setName(new_text);
		} else {
			_table_manager.removeItem(elem);
			((DetectionRule)elem).requestDelete();
		}
	}

	final DetectionRulesModel _rules;
}
