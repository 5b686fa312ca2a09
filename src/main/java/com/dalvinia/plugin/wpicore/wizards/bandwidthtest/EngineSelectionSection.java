package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Collapsible section holding one engine table. Expansion may be set before the section is
 * created; createSection then applies it.
 */
class EngineSelectionSection {
	/**
	 * Creates a new engine selection section.
	 * 
	 * @param text_key_prefix
	 *            a value that is concatenated to <tt>.title</tt> and <tt>.description</tt> to get text
	 *            values from {@link TextFactory}
	 */
	public EngineSelectionSection(String text_key_prefix) {
		_text_key_prefix = text_key_prefix;
	}

	/**
	 * Creates the section container for the engine table.
	 * 
	 * @param layout_data
	 *            the layout data for the new control.
	 */
	public Section createSection(Composite parent, GridData layout_data) {
		String title, description;
		int style = _base_control_style;
		description = _text_key_prefix + ".description";
		// The description and the DESCRIPTION style are used only if the text key exists. The
		// title key is always looked up.
		if (TextFactory.isTextExists(description)) {
			description = TextFactory.getText(description);
			style |= Section.DESCRIPTION;
		} else {
			description = null;
		}
		_control = new Section(parent, style);
		title = _text_key_prefix + ".title";
		_control.setText(TextFactory.getText(title));
		if (description != null) {
			_control.setDescription(description);
		}
		// Apply the expansion state chosen before the section was created
		layout_data.grabExcessVerticalSpace = isExpanded();
		_control.setLayoutData(layout_data);
		if (!_visible) {
			updateControlVisibility();
		}
		_control.addExpansionListener(SectionLayoutCollapser.INSTANCE);
		return _control;
	}

	/**
	 * createSection must be called first, or _control is still null.
	 */
	public void setTable(EngineSelectionTable table) {
		Control control = table.getViewer().getControl();
		_control.setClient(control);
	}

	private boolean isExpanded() {
		return (_base_control_style & Section.EXPANDED) == Section.EXPANDED;
	}

	/**
	 * Sets whether the section will expand to take up vertical space in its parent, or keep the same height.
	 * The vertical space can be determined by the layout data set in {@link #createSection}
	 */
	public void setExpanded(boolean expanded) {
		if (expanded) {
			_base_control_style |= Section.EXPANDED;
		} else {
			_base_control_style &= ~Section.EXPANDED;
		}
		// Before the section exists, only the style bit is recorded.
		if (_control != null) {
			((GridData) _control.getLayoutData()).grabExcessVerticalSpace = expanded;
			_control.setExpanded(expanded);
		}
	}

	/**
	 * Set whether the table this section contains is visible.
	 */
	public void setVisible(boolean visible) {
		_visible = visible;
		// The change is applied right away only once the section exists.
		if (_control != null) {
			updateControlVisibility();
		}
	}

	/**
	 * exclude stops a hidden section from taking space in a GridLayout; this needs GridData layout
	 * data.
	 */
	private void updateControlVisibility() {
		_control.setVisible(_visible);
		((GridData) _control.getLayoutData()).exclude = !_visible;
	}

	Section getControl() {
		return _control;
	}

	private Section _control = null;
	private boolean _visible = true;
	private int _base_control_style = Section.TWISTIE | Section.EXPANDED;
	private final String _text_key_prefix;
}
