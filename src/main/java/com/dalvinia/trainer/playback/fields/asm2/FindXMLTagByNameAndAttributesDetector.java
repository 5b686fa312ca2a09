/*
 * Builds StickyRegExAssignmentDetectors that find one tag, named in properties, and capture a
 * search attribute's value together with key-attribute values. makeRegex builds a pattern that
 * accepts those attributes in any order among other attributes. makeDetector puts that pattern,
 * the group count, sticky flags for the key groups, defaults and a custom name into a layered copy
 * of the properties.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 
 * Class for creating special instances of 
 * {@link StickyRegExAssignmentDetector StickyRegExAssignmentDetector} 
 * that handle XML-like assignment sources that are given key 
 * and associated values. Though not precisely XML assignment sources,  
 * the detector can handle SGML formats, as long as they contain well-formed tags.
 */
public class FindXMLTagByNameAndAttributesDetector
{
  /**
   * (?s) lets . match line breaks. The pattern uses no bare ., so this only matters for patterns
   * added later.
   */
  private static final String BEGIN_TAG = "(?s)<";
  
  /**
   * Possessive quantifiers (*+, ++) never give back what they matched, which keeps matching from
   * backtracking over long tags.
   */
  private static final String WHITESPACE = "\\s*+";

  
  /**
   * One or more attributes or whitespace runs, repeated possessively. Alternatives are tried in
   * order, so the search and key attributes are checked before the generic attribute forms.
   */
  private static final String BEGIN_ATTRS = "(?:";
  
  private static final String END_ATTRS = ")++";


  /**
   * Any other attribute: a name without whitespace, =, <, > or quotes, followed by a quoted
   * value, which may be empty. Either quote style is accepted here, whatever double_quotes says.
   */
  private static final String ANY_ATTR_DOUBLE
                          = "[^\\s\\=<>\"']++\\s*+\\=\\s*+\"[^\"]*+\"";
  
  private static final String ANY_ATTR_SINGLE
                          = "[^\\s\\=<>\"']++\\s*+\\=\\s*+'[^']*+'";
  
  /**
   * Accepts both <tag ...> and self-closing <tag .../>.
   */
  private static final String END_TAG = "/?>";
  
  /**
   * Captures only a non-empty value. An attribute with an empty value is matched by the generic
   * attribute branches instead, and nothing is captured for it.
   */
  private static final String EQUALS_A_THING_DOUBLE
                          = "\\s*+\\=\\s*+\"([^\"]++)\"";
  
  private static final String EQUALS_A_THING_SINGLE
                          = "\\s*+\\=\\s*+'([^']++)'";
  
  /**
   * Compares against the literal "FindXMLTagByNameAndAttribute", without a trailing s.
   */
  public static boolean isDetectorType( final String detector )
  { 
    return "FindXMLTagByNameAndAttribute".equals( detector );
  }
  
  
  public static StickyRegExAssignmentDetector 
                      makeDetector( final boolean double_quotes,
                                    Properties props,
                                    final FieldAssignmentDetectorContext context )
  {
    final String tagname = props.getProperty( "tag-name" );
    final List<String> keys = CustomFieldConfigurationRule.getList( props,
                                                                    "key-attribute-names" );
    final String search = props.getProperty( "search-attribute-name" );
    
    // Group 1 captures the search attribute's value, and groups 2 onward capture the key
    // attributes in list order.
    final String pattern = makeRegex( double_quotes, tagname, keys, search );
    
    final String content_type_pattern_prop
                    = props.getProperty( "content_type.pattern" );
    
    final String unescape_source = props.getProperty( "unescape.source" );
    
    // copy rule, for decoration
    props = new Properties( props );
    
    // The copy uses the caller's properties as defaults, so settings made here stay in the copy,
    // while getProperty still falls through to the original values.
    props.setProperty( "search.pattern", pattern );
    // Group count is keys plus one. For example, two keys give 3.
    props.setProperty( "groups.count", 
                       Integer.toString( keys.size() + 1 ) );
    // The defaults apply only when the caller did not set these properties.
    if( content_type_pattern_prop == null )
    {
      props.setProperty( "content_type.pattern",
                         ".*(xml|html).*" );
    }
    if( unescape_source == null )
    { 
      props.setProperty( "unescape.source",
                         "Only HTML" );
    }
    // Key groups start at 2 because group 1 holds the search value. For example, keys [id, lang]
    // mark group2 and group3 as sticky.
    for( int i=0; i<keys.size(); i++ )
    {
      props.setProperty( new StringBuilder( "group" )
                                .append(  i + 2 )
                                .append( ".sticky" )
                                .toString(),
                         "true" );
    }
    // custom name
    if( keys.size() == 0 )
    {
      props.setProperty( "custom-name",
                         new StringBuilder( "FindXMLTagByNameAndAttributesDetector" )
                             .append( ".0key" )
                             .append( ".v1" )
                             .append( "|" )
                             .append( tagname )
                             .append( "|" ).append( search )
                             .toString() );
    }
    else if( keys.size() == 1 )
    {
      props.setProperty( "custom-name",
                         new StringBuilder( "FindXMLTagByNameAndAttributesDetector" )
                             .append( ".1key" )
                             .append( ".v1" )
                             .append( "|" )
                             .append( tagname )
                             .append( "|" ).append( search )
                             .append( "|" ).append( keys.get( 0 ) )
                             .toString() );
    }
    else if( keys.size() == 2 )
    {
      props.setProperty( "custom-name",
                         new StringBuilder( "FindXMLTagByNameAndAttributesDetector" )
                             .append( ".2key" )
                             .append( ".v1" )
                             .append( "|" )
                             .append( tagname )
                             .append( "|" ).append( search )
                             .append( "|" ).append( keys.get( 0 ) )
                             .append( "|" ).append( keys.get( 1 ) )
                             .toString() ); 
    }
    return new StickyRegExAssignmentDetector( props, context );
  }  // makeDetector
  
  
  
  /**
   * Builds a search pattern for a tag with the given name that captures
   * the value of the search attribute and of each key attribute.
   */
  public static String makeRegex( final boolean double_quotes,
                                  final String tagname,
                                  final List<String> keys,
                                  final String search )
  {
    final StringBuilder result = new StringBuilder();
    result.append( BEGIN_TAG );
    result.append( WHITESPACE );
    // Pattern.quote makes names match literally, so a dot in a tag or attribute name matches only
    // a dot.
    result.append( Pattern.quote( tagname ) );
    result.append( WHITESPACE );
    result.append( BEGIN_ATTRS );
    // double_quotes decides which quote style the search and key attributes must use. Generic
    // attributes accept either style.
    if( !double_quotes )
    { 
      result.append( Pattern.quote( search ) );
      result.append( EQUALS_A_THING_SINGLE );
      result.append( "|" );
    }
    else
    {
      result.append( Pattern.quote( search ) );
      result.append( EQUALS_A_THING_DOUBLE );
      result.append( "|" );
    }
    
    for( String key : keys )
    {
      if( !double_quotes )
      { 
        result.append( Pattern.quote( key ) );
        result.append( EQUALS_A_THING_SINGLE );
        result.append( "|" );
      }
      else
      {
        result.append( Pattern.quote( key ) );
        result.append( EQUALS_A_THING_DOUBLE );
        result.append( "|" );
      }
    }

    // now any other attributes
    result.append( ANY_ATTR_SINGLE );
    result.append( "|" );
    result.append( ANY_ATTR_DOUBLE );
    result.append( "|" );
    // Whitespace between attributes is consumed as its own alternative. For example, <input
    // name="q" value="x"/> with double quotes, search "value" and key "name" captures x in group 1
    // and q in group 2.
    result.append( "\\s++" );
    result.append( END_ATTRS );

    // and it ends
    result.append( END_TAG );
    
    return result.toString();
  }
  
}
