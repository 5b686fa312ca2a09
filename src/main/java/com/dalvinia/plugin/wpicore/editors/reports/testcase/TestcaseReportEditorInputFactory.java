package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * Rebuilds the input of a testcase report editor from the memento saved when the workbench
 * closed. ID must match what TestcaseReportEditorInput.getFactoryId returns.
 */
public class TestcaseReportEditorInputFactory extends BaseRepositoryInputFactory
{
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInputFactory";

    public IAdaptable createElement(IMemento memento)
    {
        return new TestcaseReportEditorInput(memento);
    }
}
