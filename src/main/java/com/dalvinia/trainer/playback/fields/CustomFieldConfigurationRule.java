package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Base for custom field detectors configured from Properties.
 */
public abstract class CustomFieldConfigurationRule
{
 protected final String       _name;


 public CustomFieldConfigurationRule(Properties props)
 {
  // The name is null when DETECTOR_NAME_KEY is absent.
  _name = props.getProperty(FieldConfigurationRules.DETECTOR_NAME_KEY);
 }


 /** Simple standard constructor that populates fields in this class. */
 protected CustomFieldConfigurationRule(String name)
 {
  _name = name;
 }


 /**
  * Retrieves and converts the property value for the requested parameter.
  *
  * @return The parsed value, or -1 if no such key exists or the value is not an integer.
  */
 protected static int optionalInteger(Properties props, String key)
 throws IllegalArgumentException
 {
  // -1 means missing or unparsable, so a configured value of -1 cannot be told apart from either
  // case. The parse failure is only logged.
  String value = props.getProperty(key);
  if (value == null)
   return -1;
  try
  { return Integer.parseInt(value); }
  catch (NumberFormatException nfe)
  { Debug.log.out(key + " not an integer: " + value); }
  return -1;
 }


 /**
  * Retrieves and compiles the property value for the requested parameter.
  *
  * @return The parsed value, or null if no such key exists.
  */
 protected static Pattern optionalPattern(Properties props, String key)
 throws IllegalArgumentException
 { return optionalPattern(props.getProperty(key)); }


 /**
  * Simple helper function to return a compiled regex Pattern for the parameter string.
  *
  * @return The parsed value, or null if the parameter is null.
  */
 protected static Pattern optionalPattern(String value)
 throws IllegalArgumentException
 {
  if (value == null)
   return null;

  // A bad regex throws PatternSyntaxException, which is an IllegalArgumentException, to the
  // caller.
  return Pattern.compile(value);
 }


 /**
  * Helper function retrieving a property by a key field, splitting that property
  * into elements delimited by commas or whitespace, and then returning that list.
  *
  * @return A new mutable list containing all the delimited elements, or null if the 
  *     properties item isn't there.
  */ 
 public static List<String> getList(Properties props, String key)
 {
  String value = props.getProperty(key);
  if (value == null)
   return null;

  // Runs of delimiters yield no empty entries, so "a, b,,c" gives [a, b, c]. An empty or blank
  // value gives an empty list, not null.
  StringTokenizer st = new StringTokenizer(value, ",\n\r\t\f ");
  List<String> result = new ArrayList<String>();

  while (st.hasMoreTokens())
   result.add(st.nextToken());

  return result;
 }


 /**
  * Looks up the enum constant named by the property value, in upper case.
  *
  * @return If the key exists, the valueOf(value.toUpperCase()).  Otherwise, the base_value passed in.
  */
 protected static <E extends Enum<E>> E lookupEnum(Properties props,
                                                   String key,
                                                   E base_value)
 {
  String value = props.getProperty(key);
  if (value == null)
   return base_value;

  // base_value must be non-null because it supplies the enum class. Upper-casing uses the default
  // locale, and an unknown name throws IllegalArgumentException.
  return Enum.valueOf(base_value.getDeclaringClass(), value.toUpperCase());
 }


 public String getName()
 { return _name; }
}
