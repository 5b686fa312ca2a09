/*
 * Declares an editor input that also reports the name of its repository.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.ui.IEditorInput;

public interface IRepositoryElementEditorInput extends IEditorInput {
   public String getRepositoryName();
}
