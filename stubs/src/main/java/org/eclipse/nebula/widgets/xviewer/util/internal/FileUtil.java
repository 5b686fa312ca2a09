/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Reads the customization files.
 */
public final class FileUtil {

   private FileUtil() {
   }

   /**
    * @return the whole file as UTF-8 text
    */
   public static String readFile(File file) throws XViewerException {
      try {
         return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      } catch (IOException ex) {
         throw new XViewerException("Unable to read " + file, ex);
      }
   }
}
