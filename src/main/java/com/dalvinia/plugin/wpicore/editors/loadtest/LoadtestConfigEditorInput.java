/*
 * Editor input naming a load profile by repository and profile name for the configuration editor.
 * All constructors defer to the base class. The factory ID ties saved state to
 * LoadtestConfigEditorInputFactory, and the tooltip adds a read-only note once a bound editor
 * reports it cannot be modified.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * The IEditorInput implementation for the load test configuration editor.
 */
public class LoadtestConfigEditorInput extends BaseLoadtestInput {

	public LoadtestConfigEditorInput(String repositoryName, String loadtestName) {
		super(repositoryName, loadtestName);
	}

	public LoadtestConfigEditorInput(IMemento memento) {
		super(memento);
	}

	public LoadtestConfigEditorInput(PropertyMap map) {
		super(map);
	}

	@Override
	public String getFactoryId() {
		return LoadtestConfigEditorInputFactory.ID;
	}

	@Override
	public String getSettingsGeneralKey() {
		return "LoadTestConfigEditor";
	}

	@Override
	public String getToolTipText() {
		
		String tooltip = TextFactory.getText("Load_Configuration:") + " " + getLoadtestName();
		// The cast assumes the bound editor is a LoadtestConfigEditor; with no editor bound yet
		// the tooltip is just the label and name.
		if (_editor != null && !((LoadtestConfigEditor) _editor).isModifiable()) {
			tooltip += "\n" + TextFactory.getText("ReadOnly1");
		}
		return tooltip;

	}

}
