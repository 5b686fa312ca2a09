/*
 * Rebuilds editor inputs when the workbench restores them: it hands the saved memento to
 * WPEditorInput, which reads its testcase, repository and display settings.
 */
package com.dalvinia.plugin.wpicore.editor;

import com.dalvinia.plugin.wpicore.editors.WPInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class WPEditorInputFactory
                            extends WPInputFactory
{
  public static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorInputFactory";
  
  public IAdaptable createElement(IMemento memento) {
    return new WPEditorInput(memento);
  }
}
