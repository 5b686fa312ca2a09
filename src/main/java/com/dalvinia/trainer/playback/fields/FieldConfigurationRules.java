package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Utils;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public abstract class FieldConfigurationRules
{

  /**
   * The key inside the detection properties file that specifies the name.
   * <BR>
   * {@link #createDefaultDetectorProperties} sets it to the file name without the extension.
   */
  public static final String DETECTOR_NAME_KEY = "detector.name";


  /**
   * The suffix of the file name expected to be consulted for configuration
   * data belonging to custom field detectors.
   */
  public static final String CUSTOM_DETECTOR_FILE_SUFFIX = ".properties";



  /**
   * Compares protocol, host ignoring case, user info and path. Port, query and fragment are
   * ignored, and the path is compared case-sensitively.
   */
  public static boolean sameBasis(URL u1, URL u2)
  {
   if (!Utils.equal(u1.getProtocol(), u2.getProtocol()))
    return false;
   if (!u1.getHost().equalsIgnoreCase(u2.getHost()))
    return false;
   if (!Utils.equal(u1.getUserInfo(), u2.getUserInfo()))
    return false;

   if (!Utils.equal(u1.getPath(), u2.getPath()))
    return false;
   
   return true;
  }


  /**
   * Adds the query to sameBasis. The port and fragment are still ignored.
   */
  public static boolean sameFile(URL u1, URL u2)
  {
   if (sameBasis(u1, u2))
   {
    if (!Utils.equal(u1.getQuery(), u2.getQuery()))
     return false;

    return true;
   }
   return false;
  }




 /**
  * Returns a new set of properties best representing the parameter
  * {@link PreferenceFile}, with the detector name taken from the file name of
  * {@link PreferenceFile#getSource()}.
  *
  * @param file - May be null.
  *
  * @return A possibly-empty {@link Properties} instance.
  */
 public static Properties createDefaultDetectorProperties(PreferenceFile file)
 {
  Properties props = new Properties();
  if (file != null)
   props.setProperty(DETECTOR_NAME_KEY, getDefaultDetectorName(file.getSource()));
  return props;
 }


 /**
  * Takes the last path segment, drops its extension and URL-decodes it. For example,
  * "/rules/My%20Rule.properties" gives "My Rule", and '+' also decodes to a space. The segment
  * must contain a '.', or substring throws StringIndexOutOfBoundsException.
  */
 public static String getDefaultDetectorName(URL source)
 {
  String file_name = source.getPath();
  file_name = file_name.substring(file_name.lastIndexOf('/')+1);
  file_name = file_name.substring(0, file_name.lastIndexOf('.'));
  try
  { file_name = URLDecoder.decode(file_name, "UTF-8"); }
  catch (Exception e)
  { /* fall back to the undecoded name. */ }

  return file_name;
 }
}
