/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a regular expression as a whole.
 */
public class MatchFilter implements FilenameFilter {

   private final Pattern pattern;

   public MatchFilter(String regex) {
      pattern = Pattern.compile(regex);
   }

   @Override
   public boolean accept(File dir, String name) {
      return pattern.matcher(name).matches();
   }
}
