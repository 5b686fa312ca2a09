/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

/**
 * Told when the user saves or deletes a customization of the viewer.
 */
public interface CustomizeManagerListener {

   public void customizationSaved(CustomizeData data);

   public void customizationRemoved(CustomizeData data);
}
