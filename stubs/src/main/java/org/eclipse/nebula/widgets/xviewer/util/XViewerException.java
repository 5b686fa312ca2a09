/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util;

/**
 * A customization could not be read, written or deleted.
 */
public class XViewerException extends Exception {

   private static final long serialVersionUID = 1L;

   public XViewerException(String message) {
      super(message);
   }

   public XViewerException(String message, Throwable cause) {
      super(message, cause);
   }
}
