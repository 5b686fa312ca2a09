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
 * Provides facilities to check for faults (e.g., crashes) in possibly-unstable features and deactivate
 * any detected problem features to enhance stability.
 */
public class FeatureFaultLog
{
  /**
   * Logs store constants by name(), so renaming a constant makes older log entries unrecognised.
   * They are then logged and skipped.
   */
  public enum Feature
  {
    EMBEDDED_CONTENT_COMPARE {
      @Override
      void disable()
      {
        // turn off embedded content compare
        SystemProperties.getInstance().setAllowEmbeddedBrowserCompare(false);
      }
    },
    ADVANCED_IE_APIS {
      @Override
      void disable()
      {
        // turn off proxy stubs for launched and embedded browsers
        final SystemProperties props = SystemProperties.getInstance();
        props.setUseProxyStubsForLaunchedBrowsers(false);
        props.setUseProxyStubsForEmbeddedBrowsers(false);
      }      
    }
    ;
    
    abstract void disable();
    
    public String getDescription()
    {
      // For example, EMBEDDED_CONTENT_COMPARE reads the key
      // "Feature.embedded_content_compare.description".
      return TextFactory.getText("Feature." + this.name().toLowerCase() + ".description");
    }
  }
  
  /**
   * Records that a feature of interest is active, which should be checked on the
   * next startup (in case of a crash).
   */
  public static synchronized void featureActivated(Feature feature)
  {
    // The file is rewritten only when the set changes, so activating a feature twice writes once.
    if (_active_features.add(feature))
    {
      updateLog();
    }
  }

  /**
   * Records that a feature of interest is no longer active.
   */
  public static synchronized void featureDeactivated(Feature feature)
  {
    // Removing the last active feature deletes the log, so the file exists only while some feature
    // is active.
    if (_active_features.remove(feature))
    {
      updateLog();
    }
  }

  /**
   * Locates feature activity log and disables each (previously) active feature in case of failure.
   */
  public static synchronized void checkAndDisableFaults()
  {
    File logfile = getLogFile();
    // A log present at startup means a feature was still active when the previous run ended.
    if (logfile.exists())
    {
      // The feature activity log was found, which indicates a crash has occurred:
      try
      {
        String content = FileUtilities.loadTextFile(logfile);
        // Entries are split on any whitespace, which matches the newline-separated form updateLog
        // writes.
        StringTokenizer tokenizer = new StringTokenizer(content);
        Set<Feature> detected_faults = EnumSet.noneOf(Feature.class);
        while (tokenizer.hasMoreTokens())
        {
          String token = tokenizer.nextToken();
          Feature feature;
          try
          {
            feature = Enum.valueOf(Feature.class, token);
          }
          catch (IllegalArgumentException iae)
          {
            Debug.log.out("FeatureFaultLog- found unsupported feature: " + token);
            continue;
          }
          
          detected_faults.add(feature);
          feature.disable();
        }
        
        // If reading fails, this is never reached and the previous set stays. If removal fails
        // below, the set is already published.
        _detected_faults = Collections.unmodifiableSet(detected_faults);
        
        // save the changes to system properties immediately:
        SystemProperties.getInstance().save();
        
        // remove the feature activity log since we have used it to correct possible faults:
        removeFile(logfile);
      }
      catch (IOException ex)
      {
        Debug.log.out("FeatureFaultLog - unable to read feature activity log:", ex);
      }
    }
    else
    {
      // No faults
      _detected_faults = Collections.emptySet();
    }
  }
  
  /**
   * Returns the set of problem features detected during {@link #checkAndDisableFaults()} (if any). In
   * the case of no faults, this method returns an empty set.
   */
  public static Set<Feature> getDetectedFaults()
  {
    // The field is volatile so unsynchronized callers see the set published by
    // checkAndDisableFaults.
    return _detected_faults;
  }
  
  /**
   * Callers must hold the class lock, because _active_features is a plain EnumSet.
   */
  private static void updateLog()
  {
    File file = getLogFile();
    try
    {
      if (_active_features.isEmpty())
      {
        // there are no more active features, remove the log if it still exists:
        removeFile(file);
      }
      else
      {
        // there is at least one active feature: (re)write feature activity log:
        FileUtilities.saveTextFile(file, StringUtils.writeWithSeparator(_active_features, "\n"));
      }
    }
    catch (IOException ex)
    {
      Debug.log.out("Unable to update feature activity log:", ex);
    } 
  }

  private static void removeFile(File file)
    throws IOException
  {
    // A file that is already missing is not an error.
    if (file.exists() && !file.delete())
    {
      throw new IOException("Unable to remove file: " + file);
    }
  }

  private static File getLogFile()
  {
    return new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
  }

  private static volatile Set<Feature> _detected_faults = Collections.emptySet();
  private static final Set<Feature> _active_features = EnumSet.noneOf(Feature.class);
  private static final String FILENAME = "activefeatures.txt";
}
