/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

/**
 * Names the XViewer bundle; failures of the customization store are logged under this class.
 */
public final class Activator {

   public static final String PLUGIN_ID = "org.eclipse.nebula.widgets.xviewer";

   private Activator() {
   }
}
