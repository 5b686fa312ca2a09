/*
 * Recreates configuration editor inputs, either from a repository and profile name or from a
 * workbench memento; its ID is the value LoadtestConfigEditorInput returns from getFactoryId.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class LoadtestConfigEditorInputFactory extends BaseLoadtestInputFactory {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInputFactory";

	@Override
	public LoadtestConfigEditorInput createInput(String repositoryName, String loadprofileName) {
		return new LoadtestConfigEditorInput(repositoryName, loadprofileName);
	}

	@Override
	public IAdaptable createElement(IMemento memento) {
		// Used by the workbench when restoring editors, with the memento written for the saved
		// input.
		return new LoadtestConfigEditorInput(memento);
	}
}
