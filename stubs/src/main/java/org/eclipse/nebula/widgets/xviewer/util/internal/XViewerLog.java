/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Logs a failure and shows it to the user.
 */
public final class XViewerLog {

   private XViewerLog() {
   }

   public static void log(Class<?> source, Level level, Throwable ex) {
      Logger.getLogger(source.getName()).log(level, String.valueOf(ex.getLocalizedMessage()), ex);
   }

   /**
    * Logs the failure, then shows its message in an error dialog on the display's thread.
    */
   public static void logAndPopup(Class<?> source, Level level, final Throwable ex) {
      log(source, level, ex);
      final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
      display.asyncExec(new Runnable() {
         @Override
         public void run() {
            MessageDialog.openError(display.getActiveShell(), "XViewer", String.valueOf(ex.getLocalizedMessage()));
         }
      });
   }
}
