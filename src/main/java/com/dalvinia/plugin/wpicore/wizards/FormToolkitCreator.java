/*
 * Lazily creates one FormToolkit on the wizard shell's display, shared by the pages; dispose acts
 * only for its own wizard, after which getToolkit creates a fresh toolkit.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitCreator{
	
	private final Wizard _wizard;
	private FormToolkit	 _toolkit;
	
	public FormToolkitCreator(final Wizard wizard){
		
		_wizard = wizard;
		
	}
	
	public FormToolkit getToolkit(){
		if(_toolkit == null)
			_toolkit = new FormToolkit(_wizard.getShell().getDisplay());
		return _toolkit;
	}

	public void dispose(final Wizard wizard){
		
		if(wizard == _wizard){
			if(_toolkit !=null){
				_toolkit.dispose();
				_toolkit = null;
			}
		}
	}
}
