/*
 * A credential option that adds a read-only drop-down of named choices beside the inherited
 * button, using one extra layout column. When requires_pro_for_creds is set, the base option gets
 * a child requirement and this class keeps the parent synchronizer. It uses that synchronizer to
 * mark test cases whose identity has dynamic content as Pro and to update the requirement from the
 * current selection. Selection events on the combo or button, and calls to setSelected, notify the
 * synchronizer's listeners.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class CredentialChoiceOption<C extends iNamed> extends CredentialOption {
	public CredentialChoiceOption(final String message_id, final ProRequirementSynchronizer requires_pro, final boolean requires_pro_for_creds) {
		// A null synchronizer is passed through as null. Without requires_pro_for_creds the base
		// gets the synchronizer itself, and _choice_requires_pro stays null, so the combo does no
		// Pro tracking.
		super(message_id, requires_pro != null && requires_pro_for_creds ? requires_pro.createChild() : requires_pro);
		if (requires_pro_for_creds) {
			_choice_requires_pro = requires_pro;
		} else {
			_choice_requires_pro = null;
		}
	}

	protected abstract List<C> getChoices();
	
	/**
	 * Default picks the first choice. An override must return a valid index into the given list.
	 */
	protected int findPreferredSelection(final List<C> choices) {
		return 0;
	}
	
	@Override
	public int countColumns() {
		// One column for the inherited button and one for the combo.
		return 2;
	}
	
	@Override
	public final void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		_choices.setEnabled(enabled);
	}

	private void createCombo(final Composite parent) {
		_choices = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		_choices.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		List<C> choices = getChoices();
		// An empty list disables the whole option and leaves the combo with no items and no
		// selection.
		if (choices.isEmpty()) {
			setEnabled(false);
		} else {
			for (iNamed choice: choices) {
				String text = choice.getName();
				// The Pro suffix is added only for an HTTPTestCase whose identity has dynamic
				// content, while the requirement is in question.
				if (choice instanceof HTTPTestCase && ((HTTPTestCase)choice).getIdentity(null).hasDynamicContent() &&
					_choice_requires_pro != null && _choice_requires_pro.isInQuestion()) {
					text += " " + TextFactory.getText("Pro"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				_choices.add(text);
			}
			_choices.select(findPreferredSelection(choices));
		}
		if (_choice_requires_pro != null) {
			// When choices changes, the Pro requirement changes.
			_choice_requires_pro.addMonitor(new ProRequirementSynchronizer.ProRequirementMonitor() {
				@Override
				public void checkProRequirement() {
					requireProBySelection();
				}
			});
		}
		// One listener is shared by the combo and the button, so either kind of change triggers a
		// Pro re-check.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				if (_choice_requires_pro != null)
					_choice_requires_pro.notifyListeners();
			}
		};
		_choices.addListener(SWT.Selection, listener);
		getButton().addListener(SWT.Selection, listener);
	}
	
	/**
	 * Maps the combo index back by calling getChoices again, so getChoices must return the same
	 * items in the same order each time. Pro is required only when the chosen test case's identity
	 * has dynamic content and this option is selected, keyed by the button's text.
	 */
	private void requireProBySelection() {
		iNamed choice = null;
		if (_choices.getSelectionIndex() >= 0)
			choice = getChoices().get(_choices.getSelectionIndex());
		if (!(choice instanceof HTTPTestCase) || _choice_requires_pro == null)
			return;	// No test case chosen, or no Pro requirement to update.
		_choice_requires_pro.setProRequirement(getButton().getText(), ((HTTPTestCase)choice).getIdentity(null).hasDynamicContent() && super.isSelected());
	}
	
	@Override
	public void createControl(final Composite parent, final int columns) {
		// The combo takes one column, and the base controls get the remaining columns.
		Assert.isTrue(columns >= 2);
		super.createControl(parent, columns-1);
		createCombo(parent);
	}
	
	@Override
	public void createControl(final Composite parent, final FormToolkit toolkit, final int columns) {
		Assert.isTrue(columns >= 2);
		super.createControl(parent, toolkit, columns-1);
		createCombo(parent);
		toolkit.adapt(_choices);
	}

	/**
	 * Returns the displayed text, which includes any " Pro" suffix added in createCombo.
	 */
	protected String getSelection() {
		return _choices.getText();
	}

	@Override
	public void setSelected(final boolean selected) {
		super.setSelected(selected);
		if (_choice_requires_pro != null)
			_choice_requires_pro.notifyListeners();
	}
	
	private Combo _choices;
	private ProRequirementSynchronizer _choice_requires_pro;
}
