package com.dalvinia.plugin.wpicore.welcome;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Rebuilds the welcome editor's input from the memento saved when the workbench closed. Its id is
 * the one WPWelcomeInput.getFactoryId returns.
 */
public class WPWelcomeInputFactory implements IElementFactory
{
    public IAdaptable createElement(IMemento memento)
    {
        return new WPWelcomeInput(memento);
    }
}
