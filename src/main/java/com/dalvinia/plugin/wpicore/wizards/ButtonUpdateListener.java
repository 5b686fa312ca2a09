/*
 * Asks the wizard's container to re-evaluate its buttons whenever an attached control fires a
 * selection, default selection or untyped event, so Back, Next and Finish follow the page state.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ButtonUpdateListener implements SelectionListener, Listener{
	
	private final IWizard _wizard;
	
	public ButtonUpdateListener(IWizard wizard){
		
		Assert.isNotNull(wizard);
		_wizard =wizard;
	}
	public void widgetSelected(SelectionEvent selectionevent){
		
		_wizard.getContainer().updateButtons();
	}
	
	public void widgetDefaultSelected(SelectionEvent selectionevent){
		widgetSelected(selectionevent);
	}
	
	public void handleEvent(Event event){
		// Passing null is fine because widgetSelected never reads its event.
		widgetSelected(null);
	}

}
