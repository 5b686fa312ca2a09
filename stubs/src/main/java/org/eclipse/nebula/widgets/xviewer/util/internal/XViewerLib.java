/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists and writes the customization files.
 */
public final class XViewerLib {

   private XViewerLib() {
   }

   /**
    * @param keepExtension false drops the extension from each name
    * @return the names of the directory's files the filter accepts, sorted; empty when the
    *         directory can't be read
    */
   public static List<String> readListFromDir(File dir, FilenameFilter filter, boolean keepExtension) {
      List<String> names = new ArrayList<String>();
      String[] found = dir.list(filter);
      if (found == null) {
         return names;
      }
      Arrays.sort(found);
      for (String name : found) {
         int dot = name.lastIndexOf('.');
         names.add(keepExtension || dot < 0 ? name : name.substring(0, dot));
      }
      return names;
   }

   public static void writeStringToFile(String text, File file) throws IOException {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
