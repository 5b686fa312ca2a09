/*
 * Keeps a crash-detection log of risky features. While any feature is marked active, the active
 * features are written, newline-separated, to a file in the preferences directory, and the file is
 * deleted once none remain. If the application dies mid-feature, the file survives. The next
 * checkAndDisableFaults then reads it, disables each named feature through its own disable
 * override, saves system properties, deletes the file and publishes the set it found. Mutators are
 * synchronized on the class, while getDetectedFaults reads a volatile set without locking.
 */
package com.dalvinia.analyzer;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class that controls detection and logging of any controversial
 * features that may result in crashes.
 * <p/>
 * To use, wrap exercising of the feature in {@link #featureActivated(Feature)}
 * and {@link #featureDeactivated(Feature)}, then after every termination of
 * the application, call {@link #checkAndDisableFaults()}.
 */
public class FeatureFaultLog {

   /**
    * Each constant overrides disable to turn off the system properties that switch that feature
    * on.
    */
   public enum Feature {

      EMBEDDED_CONTENT_COMPARE {
         @Override
         void disable() {
            SystemProperties.getInstance().setAllowEmbeddedBrowserCompare(false);
         }
      },
      
      ADVANCED_IE_APIS {
         @Override
         void disable() {
            final SystemProperties props = SystemProperties.getInstance();
            props.setUseProxyStubsForLaunchedBrowsers(false);
            props.setUseProxyStubsForEmbeddedBrowsers(false);
         }
      };
      
      /**
       * Only changes properties; checkAndDisableFaults persists them with a single save after all
       * features are processed.
       */
      abstract void disable();
      
      public String getDescription() {
         // The key comes from the lowercased constant name, e.g. ADVANCED_IE_APIS gives
         // Feature.advanced_ie_apis.description.
         return TextFactory.getText("Feature." + name().toLowerCase() + ".description");
      }
      
   }
   
   /**
    * Records that a feature has been activated.
    */
   public synchronized static void featureActivated(final Feature feature) {
      // add returns false for a feature already active, so the file is rewritten only on change.
      // There is no nesting count, so one deactivation clears a feature however often it was
      // activated.
      if (_active_features.add(feature)) {
         updateLog();
      }
   }
   
   /**
    * Records that a feature has been deactivated.
    */
   public synchronized static void featureDeactivated(final Feature feature) {
      if (_active_features.remove(feature)) {
         updateLog();
      }
   }
   
   private static File getLogFile() {
      return new File(SystemProperties.getPreferencesFileLocation(),
                      FILENAME);
   }
   
   private static void updateLog() {
      final File file = getLogFile();
      try {
         // An empty set deletes the file, so a run that ends with nothing active leaves nothing to
         // flag at the next start.
         if (_active_features.isEmpty()) {
            removeFile(file);
         } else {
            FileUtilities.saveTextFile(file, StringUtils.writeWithSeparator(_active_features, "\n"));
         }
      } catch (IOException ex) {
         // A write failure is only logged; the in-memory set has already changed, so memory and
         // file can differ.
         Debug.log.out("Unable to update feature activity log:", ex);
      }
   }
   
   private static void removeFile(final File file) throws IOException {
      // A missing file counts as success; only a failed delete of an existing file raises
      // IOException.
      if (file.exists() && !file.delete()) {
         throw new IOException("Unable to remove file: " + file);
      }
   }
   
   public synchronized static void checkAndDisableFaults() {
      final File logfile = getLogFile();
      if (logfile.exists()) {
         try {
            final String content = FileUtilities.loadTextFile(logfile);
            // The default delimiters are whitespace, so newline-separated names split apart and
            // blank lines are skipped.
            final StringTokenizer tokenizer = new StringTokenizer(content);
            final Set<Feature> detected_faults = EnumSet.noneOf(Feature.class);
            while (tokenizer.hasMoreTokens()) {
               final String token = tokenizer.nextToken();
               final Feature feature;
               try {
                  // Matches the exact constant name; unknown tokens are logged and skipped rather
                  // than aborting the check.
                  feature = Enum.valueOf(Feature.class, token);
               } catch(IllegalArgumentException iae) {
                  Debug.log.out("FeatureFaultLog- found unsupported feature: " + token);
                  continue;
               }
               
               detected_faults.add(feature);
               feature.disable();
            }
            _detected_faults = Collections.unmodifiableSet(detected_faults);
            SystemProperties.getInstance().save();
            removeFile(logfile);
            
         } catch (IOException ex) {
            // Any failure that occurs before _detected_faults is assigned leaves the file in place
            // and the previous set in _detected_faults, so the file is checked again next time.
            Debug.log.out("FeatureFaultLog - unable to read feature activity log:", ex);
         }
      } else {
         // No file means the last run ended with no feature active.
         _detected_faults = Collections.emptySet();
      }
   }
   
   /**
    * Returns all features that crashed the application in the last run because of being activated,
    * as detected in the last call to checkAndDisableFaults.
    */
   public static Set<Feature> getDetectedFaults() {
      return _detected_faults;
   }
   
   /**
    * Volatile so the unsynchronized getDetectedFaults sees the set published by
    * checkAndDisableFaults; it stays empty until that method runs.
    */
   private static volatile Set<Feature> _detected_faults = Collections.emptySet();
   /**
    * EnumSet is not thread-safe; it is touched only under the class lock held by the synchronized
    * static methods.
    */
   private final static Set<Feature> _active_features = EnumSet.noneOf(Feature.class);
   
   private final static String FILENAME = "activefeatures.txt";
}
