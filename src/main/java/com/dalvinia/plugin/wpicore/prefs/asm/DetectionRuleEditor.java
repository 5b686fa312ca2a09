package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.helpers.PropertyEditorTable;

import java.util.Collections;

class DetectionRuleEditor extends PropertyEditorTable {

	DetectionRuleEditor(DetectionRulesModel rules)
	{
		super(Collections.EMPTY_MAP);
		_rules = rules;
	}

	/**
	 * Overridden to mark the rule as changed.
	 */
	public void dataChanged()
	{
		super.dataChanged();
		_rule._changed = true;
		// _rule_name holds the name from when the rule was selected. Only a differing name
		// refreshes the table and this editor.
		if (! _rule_name.equals(_rule.peekName())) _rules.nameChanged(_rule);
		ASMPreferencePageFamily.getInstance().setDirty(true);
	}
	
	public void setRule(DetectionRule rule)
	{
		_rule_name = rule.getName();
		_rule = rule;
		_changed = false;
		setProperties(rule._props);
	}
	
	/**
	 * Tests if the name change event is relevant to this editor, and if so,
	 * issues updates.
	 */
	void nameChanged(DetectionRule rule)
	{
		if (_rule == rule) {
			// Refreshed so later edits compare against the new name.
			_rule_name = _rule.getName();
			updateElements();
		}
	}

	private DetectionRule _rule = null;
	private String _rule_name = null;
	private final DetectionRulesModel _rules;
}
