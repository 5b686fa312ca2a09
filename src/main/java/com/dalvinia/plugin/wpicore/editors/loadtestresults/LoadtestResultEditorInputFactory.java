package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Rebuilds the input of a load test result editor from the memento saved when the workbench
 * closed. Its id is the one LoadtestResultEditorInput.getFactoryId returns.
 */
public class LoadtestResultEditorInputFactory implements IElementFactory
{
    public IAdaptable createElement(IMemento memento)
    {
        return new LoadtestResultEditorInput(memento);
    }
}
