package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;

/** Enables a control only when all selected rules are removable.
 */
class RemovableDetectorRuleSelection
	extends ControlSelectionEnabler
{
	/** Bind to the control to enable or disable */
	public RemovableDetectorRuleSelection(Control control)
	{
		super(control);
	}

	@Override
	protected boolean isOperableSelection(ISelection selection)
	{
		// The base class check comes first; each rule is examined only if it passes.
		if (!super.isOperableSelection(selection))
			return false;

		try {
			StructuredSelection ss = (StructuredSelection)selection;
			Iterator<?> i = ss.iterator();
			while(i.hasNext()) {
				DetectionRule rule = (DetectionRule)i.next();
				if (!rule.isRemovable())
					return false;
			}
			// Reached only when every element is a removable rule, including an empty selection
			// the base check accepted.
			return true;
		}
		catch(ClassCastException e) {
			// A selection holding anything other than DetectionRule elements disables the control
			// instead of throwing.
			return false;
		}
	}
}
