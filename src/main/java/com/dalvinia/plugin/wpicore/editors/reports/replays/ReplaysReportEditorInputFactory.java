package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * Rebuilds the input of a replays report editor from the memento saved when the workbench closed.
 * ID must match what ReplaysReportEditorInput.getFactoryId returns.
 */
public class ReplaysReportEditorInputFactory extends BaseRepositoryInputFactory
{
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInputFactory";

    public IAdaptable createElement(IMemento memento)
    {
        return new ReplaysReportEditorInput(memento);
    }
}
